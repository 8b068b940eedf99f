/*
 * Mutable record that Gson fills when AccountPrefs reads the stored page and message lists. Its
 * public fields let MainActivity2 set state directly when a page is picked.
 */
package com.pelrelio.teacher;

/**
 * A teacher's web page or message: a name, its value and a state (1 chosen).
 */
public class Element {
    public String name;
    public String value;
    public int state;

    public Element(String name, String value, int state) {
        this.name = name;
        this.value = value;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getState() {
        return state;
    }
}
