/*
 * Turns the JSON body of an Apache HttpEntity into an instance of the given class by reading it as
 * UTF-8 through Gson, using either a new default Gson or one the caller passes in. Any failure
 * comes back as an unchecked RuntimeException, and the stream and reader are closed afterwards.
 */
package client.reader;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;

public class ResponseReader {

    private ResponseReader() {
    }

    public static <T> T read(HttpEntity responseEntity, Class<T> clazz) {
        InputStream entityStream = null;
        Reader reader = null;

        Gson gson = new Gson();

        try {
            entityStream = responseEntity.getContent();
            reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
            T entity = gson.fromJson(reader, clazz);
            return entity;
        } catch (Exception e) {
            throw new RuntimeException("Error while reading response " + e);
        } finally {
            closeIO(entityStream);
            closeIO(reader);
        }
    }

    /**
     * Same steps with a caller-configured Gson; a null gson throws NullPointerException inside the
     * try, which then surfaces wrapped as RuntimeException.
     */
    public static <T> T read(HttpEntity responseEntity, Class<T> clazz, Gson gson) {
        InputStream entityStream = null;
        Reader reader = null;

        try {
            entityStream = responseEntity.getContent();
            reader = new InputStreamReader(entityStream, StandardCharsets.UTF_8);
            T entity = gson.fromJson(reader, clazz);
            return entity;
        } catch (Exception e) {
            throw new RuntimeException("Error while reading response " + e);
        } finally {
            closeIO(entityStream);
            closeIO(reader);
        }
    }


    /**
     * Null is skipped because getContent may throw before either variable is assigned; since this
     * runs from finally, a close failure replaces any exception already propagating.
     */
    private static void closeIO(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


}
