/*
 * Holds a request id, a command name, an error flag and a string-to-string parameter map, and
 * serializes the whole object with Gson. Typed values are stored in the map as JSON strings. To
 * read one back with getObject, use the same name or TypeToken that addObject used.
 */
package de.elvavel.geoduell.communication;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class JsonCommand
{
	private String requestId;
	private String command;
	private boolean error;
	private Map<String, String> parameterMap = new HashMap<String, String>();

	public JsonCommand(String requestId, String command)
	{
		this.requestId = requestId;
		this.command = command;
	}

	public JsonCommand(String command)
	{
		// A command built without an id gets a random UUID string as its request id.
		this(UUID.randomUUID().toString(), command);
	}

	public String getRequestId()
	{
		return requestId;
	}

	public String getCommand()
	{
		return command;
	}

	public <T> void addObject(TypeToken<T> typeToken, T object)
	{
		// The map key is the token's string form, so getObject with a token for the same type
		// finds the entry.
		addObject(typeToken.toString(), typeToken, object);
	}

	public <T> void addObject(String name, TypeToken<T> typeToken, T object)
	{
		Gson gson = new Gson();
		parameterMap.put(name, gson.toJson(object, typeToken.getType()));
	}

	public <T> T getObject(TypeToken<T> typeToken)
	{
		return getObject(typeToken.toString(), typeToken);
	}

	public <T> T getObject(String name, TypeToken<T> typeToken)
	{
		Gson gson = new Gson();
		// When no parameter exists under the name, Gson's fromJson gets null and returns null.
		return gson.fromJson(parameterMap.get(name), typeToken.getType());
	}

	public void putParameter(String key, String value)
	{
		parameterMap.put(key, value);
	}

	public String getParameter(String key)
	{
		return parameterMap.get(key);
	}

	public String toJson()
	{
		Gson gson = new Gson();
		// Fields are serialized as they stand, so typed objects already in parameterMap appear as
		// escaped JSON strings inside the output.
		return gson.toJson(this);
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public boolean isError()
	{
		return error;
	}
}
