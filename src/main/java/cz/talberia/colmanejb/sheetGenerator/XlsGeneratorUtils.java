/*
 * Fills an .xlsx template with jXLS and returns the workbook bytes. The template is read from the
 * classpath, its comment-defined areas are applied against a context holding the data object and a
 * POI helper, and the output is then reopened with POI so every row height can be reset before it
 * is written out again.
 */
package cz.talberia.colmanejb.sheetGenerator;

import hu.appello.webdp.util.BaseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jxls.area.Area;
import org.jxls.builder.AreaBuilder;
import org.jxls.builder.xls.XlsCommentAreaBuilder;
import org.jxls.common.Context;
import org.jxls.transform.Transformer;
import org.jxls.transform.poi.PoiUtil;
import org.jxls.util.TransformerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlsGeneratorUtils {
    private static final Logger logger = LoggerFactory.getLogger(XlsGeneratorUtils.class);
    public static final String POI_CONTEXT_KEY = "util";
    /**
     * The resource name is templateResource plus the upper-cased language plus ".xlsx", so
     * "/t/overview_" with "en" gives "/t/overview_EN.xlsx"; any failure is logged and rethrown as
     * BaseException.
     */
    public static byte[] generate(Object sheetContext, String templateResource, String language) {
    	try	(InputStream is = RefreshFUFromCadastreXlsGeneratorManagerBean.class.getResourceAsStream(templateResource + language.toUpperCase() + ".xlsx")) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			final Transformer transformer = TransformerFactory.createTransformer(is, os);
			AreaBuilder areaBuilder = new XlsCommentAreaBuilder(transformer);
			Context context = new Context();
			context.putVar(POI_CONTEXT_KEY, new PoiUtil());
			context.putVar("context", sheetContext);
			for (Area xlsArea : areaBuilder.build()) {
				xlsArea.applyAt(xlsArea.getStartCellRef(), context);
			}
			transformer.write();
			is.close();
			os.flush();
			XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(os.toByteArray()));
			Iterator<Sheet> sheets = workbook.iterator();
			while (sheets.hasNext()) {
				Iterator<Row> rows = sheets.next().rowIterator();
				while (rows.hasNext()) {
					// A height of -1 makes POI reset the row to the default height, so rows filled
					// with multi-line text are not kept at the template's fixed height.
					rows.next().setHeight((short) -1);
				}
			}
			os = new ByteArrayOutputStream();
			workbook.write(os);
			return os.toByteArray();
		} catch (Throwable throwable) {
			logger.error("Error occured while generating Collateral Overview Sheet!", throwable);
			throw new BaseException(throwable);
		}
	}
}
