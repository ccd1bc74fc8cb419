/*
 * Maps one organisation entry of a JSON reply through Gson, keeping its id and name; toString
 * returns the name, which stays null if the entry has none.
 */
package com.valronor.elseviercp.pojo.csas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One organisation of the credentials reply's path_choices. The organisation picker lists it by
 * its name (toString).
 */
public class Path {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
