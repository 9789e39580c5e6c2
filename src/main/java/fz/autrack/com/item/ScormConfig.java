/*
 * Stores a type, an stype and a float part through setters and returns them unchanged through
 * getters; part stays 0 until setPart is called.
 */
package fz.autrack.com.item;

public class ScormConfig {
    String type;
    String stype;
    float part;

    public void setType(String t) {
        type = t;
    }

    public void setSType(String t) {
        stype = t;
    }

    public void setPart(float f) {
        part = f;
    }

    public String getType() {
        return type;
    }

    public String getSType() {
        return stype;
    }

    public float getPart() {
        return part;
    }

}
