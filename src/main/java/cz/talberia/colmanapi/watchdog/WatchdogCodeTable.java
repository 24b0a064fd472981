package cz.talberia.colmanapi.watchdog;

/**
 * Code lists of the cadastre watchdog. The constant's name is the code base id, under the
 * "cscollateral/" module prefix.
 */
public enum WatchdogCodeTable {
    CBCOL_CadastreBuildingType,
    CBCOL_CadastreBuildingUnitType,
    CBCOL_CadastreBuildingUnitUsage,
    CBCOL_CadastreBuildingUsage,
    CBCOL_CadastreChangeType,
    CBCOL_CadastreCity,
    CBCOL_CadastreCityPart,
    CBCOL_CadastreConstrRightUsage,
    CBCOL_CadastreEventType,
    CBCOL_CadastreLegalRelType,
    CBCOL_CadastreLotMeasuring,
    CBCOL_CadastreLotUsage,
    CBCOL_CadastreProcedureFunction,
    CBCOL_CadastreProcedureOperat,
    CBCOL_CadastreProcedureSubject,
    CBCOL_CadastreSite,
    CBCOL_CadastreTerritory,
    CBCOL_Country
}
