/*
 * Wraps a single category name, set by the constructor and read through getName.
 */
package com.sellenor.afriquelive.models;

public class Categorie {
    private String name;

    public Categorie(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
