/*
 * Writes a Date as a JSON string in day.month.year hour:minute:second form with a 24-hour clock,
 * using the JVM default time zone.
 */
package hr.selsano.dbmon.client.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonDateSerializer extends JsonSerializer<Date> {
    @Override
    public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // A new instance per call, because SimpleDateFormat is not thread-safe and must not be
        // shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        final String serializedDate = dateFormat.format(date);
        jsonGenerator.writeString(serializedDate);
    }
}
