/*
 * Root data object for the FU refresh from cadastre report, split into sections A to D. Each
 * section has its own list of XlsReai entries and its own list of pledge registrar numbers, and
 * all lists start empty.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Holder for Jxls generated reports (FU Refresh from Cadastre)
 */
public class XlsFURefreshFromCadastreContext {

    public List<XlsReai> sectionAReais = new ArrayList<>();
    public List<XlsReai> sectionBReais = new ArrayList<>();
    public List<XlsReai> sectionCReais = new ArrayList<>();
    public List<XlsReai> sectionDReais = new ArrayList<>();

    public List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbersA = new ArrayList<>();
    public List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbersB = new ArrayList<>();
    public List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbersC = new ArrayList<>();
    public List<XlsPledgeRegistrarNumber> pledgeRegistrarNumbersD = new ArrayList<>();

}
