/*
 * Converts Serializable objects to Base64 text with Java object serialization and back, so they
 * can be kept as property values.
 */
package com.calvelia.activities.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SerializationUtil {


    private SerializationUtil () {}

    public static String serialize(Serializable object) {
        ByteArrayOutputStream objectData = new ByteArrayOutputStream();

        try (ObjectOutputStream dos = new ObjectOutputStream(objectData)) {
            dos.writeObject(object);
        } catch (IOException io) {
            // On a write error the failure is logged, and the bytes written so far are still
            // encoded and returned.
            Logger.getLogger(SerializationUtil.class.getName()).log(Level.SEVERE, null, io);
        }

        return Base64.getEncoder().encodeToString(objectData.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(String objectData, Class<T> clazz) {

        // Null input, bad Base64, a read error or an object of another class all yield null; each
        // of the failures is logged.
        if (objectData != null) {
            try (ObjectInputStream dis = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(objectData)))) {
                return clazz.cast(dis.readObject());
            } catch (Exception ex) {
                Logger.getLogger(SerializationUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return null;
    }


}
