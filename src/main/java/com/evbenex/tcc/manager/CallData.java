package com.evbenex.tcc.manager;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

/**
 * A custom pair class, used for communicating Data in the Call.
 */
public class CallData implements Serializable
{
    /**
     * Serialization writes this field as it stands, so the value must itself be serializable or
     * writing a CallData fails with NotSerializableException.
     */
    private String key;
    private Object value;
    private CallDataSource source;

    private static final long serialVersionUID = 1L;

    /**
     * The source of the data. Was it set by an IVR or by a Custom Process ?
     */
    public enum CallDataSource
    {
        /** When the Call data comes from an IVR process */
        IVR,
        /** When the Call Data comes from a Custom Process */
        CUSTOM
    }

    /**
     * @param key Unique name by which the object can be retrieved.
     * @param value Anything of importance.
     */
    public CallData(String key, Object value)
    {
        // Source stays null here, so toJson leaves out the "source" field for data made this way.
        this(key, value, null);
    }

    /**
     * @param key Unique name by which the object can be retrieved.
     * @param value Anything of importance.
     * @param source The @CallDataSource.
     */
    public CallData(String key, Object value, CallDataSource source)
    {
        this.key = key;
        this.value = value;
        this.source = source;
    }

    /**
     * @return The key name used to retrieve the value.
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return The Object matching the key.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * @return The @CallDataSource.
     */
    public CallDataSource getSource()
    {
        return source;
    }

    /**
     * Override the value.
     * @param value the new value
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * Override the Source.
     * @param source the @CallDataSource
     */
    public void setSource(CallDataSource source)
    {
        this.source = source;
    }

    /**
     * @return A JsonObject representation of this class and its properties
     */
    public JsonObject toJson()
    {
        JsonObject jo = new JsonObject();
        jo.put("key", key);
        jo.put("value", value);
        // A null source is left out of the JSON entirely rather than written as null.
        if(source != null)
        {
            jo.put("source", source.toString());
        }
        return jo;
    }
}
