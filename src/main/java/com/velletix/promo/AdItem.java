/*
 * Plain data holder for one advertised app, filled from cached JSON.
 */
package com.velletix.promo;

public class AdItem {
    public String description;
    public String imagePath;
    public String name;
    public String packageName;
}
