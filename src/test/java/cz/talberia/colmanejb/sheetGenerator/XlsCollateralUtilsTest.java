package cz.talberia.colmanejb.sheetGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import cz.talberia.colmanejb.ContainerTestSupport;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsCollateral;
import cz.talberia.colmanejb.sheetGenerator.jxls.XlsLoan;

public class XlsCollateralUtilsTest {

    @Test
    public void aClientWithoutCollateralsGetsOneEmptyCollateralRow() throws Exception {
        XlsCollateralUtils bean = ContainerTestSupport.lookup("XlsCollateralUtils", XlsCollateralUtils.class);

        List<XlsCollateral> rows = bean.getCollaterals(Collections.emptySet(), new ArrayList<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                XlsLoan.Type.EXIST, new HashMap<>(), "en", new ArrayList<>(), new HashMap<>());

        assertEquals(1, rows.size());
        assertNull(rows.get(0).assetId);
    }
}
