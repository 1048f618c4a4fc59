/*
 * Turns a JSON string into a Date. Each call builds a new SimpleDateFormat, so no formatter is
 * shared between parses, since SimpleDateFormat is not thread-safe.
 */
package com.accenture.securemessenger.datamodel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's date text, for example "2026-12-01T09:30:00+0000".
 */
public class DateTimeDeserializer implements JsonDeserializer<Date> {
	/**
	 * Locale.US keeps the parsing of digits the same whatever the device's locale.
	 */
	public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(json.getAsString());
		} catch (ParseException e) {
			// A parse failure becomes a JsonParseException, so Gson's whole read fails rather than
			// leaving the date unset.
			throw new JsonParseException(e);
		}
	}
}
