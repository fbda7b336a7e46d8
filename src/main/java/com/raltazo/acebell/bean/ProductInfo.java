/*
 * A read-only product record holding simple fields, a JSON text that each reader must parse
 * itself, and a list of colour variants. kindColorList has no initializer, so it stays null unless
 * filled.
 */
package com.raltazo.acebell.bean;

import java.util.List;

/**
 * A product of the shop (/prod/info.html): proparams is a JSON object of its details (sellDate,
 * brand, place, usefor, usetime, weight); kindColorList the same product in its other colours.
 */
public class ProductInfo {
    private int id;
    private String proname;
    private String prono;
    private double proprice;
    private int proleftcnt;
    private int protype;
    /**
     * procolor and KindColor.procolorid are both int colour ids, while KindColor.proid is a String
     * even though id here is an int.
     */
    private int procolor;
    /**
     * Held as raw text; nothing here parses it.
     */
    private String proparams;
    private List<KindColor> kindColorList;

    public int getId() { return id; }
    public String getProname() { return proname; }
    public String getProno() { return prono; }
    public double getProprice() { return proprice; }
    public int getProleftcnt() { return proleftcnt; }
    public int getProtype() { return protype; }
    public int getProcolor() { return procolor; }
    public String getProparams() { return proparams; }
    public List<KindColor> getKindColorList() { return kindColorList; }

    /** The product in one colour: its product id and colour id. */
    public static class KindColor {
        private String proid;
        private int procolorid;

        public String getProid() { return proid; }
        public int getProcolorid() { return procolorid; }
    }
}
