/*
 * Builds the formatting shared by the spreadsheet and document exports. Excel styles all come from
 * two private builders, createBorderedStyle and createFont, so every style and font is freshly
 * created inside the workbook passed in. HTML fragments, as Swing's parser leaves them in Element
 * attribute sets, are read by one set of helpers for bold, italic, decoration, colour and size, so
 * a fragment turned into an Excel font and one turned into a Word run are read the same way. The
 * Word helpers change the document's section properties or a table in place, creating any missing
 * XML part first.
 */
package com.ralvetro.qacoverage.service.export;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/**
 * Cell styles for the Excel exports and table, page and run settings for the Word exports. Every
 * style getter returns a new style, so callers may change the one they get.
 */
public final class ExportStylesGenerator {

  /**
   * Family of every font created here, so changing it restyles all Excel text at once; Word runs
   * are not given a family.
   */
  private static final String FONT_NAME = "Montserrat";

  /**
   * Point size for header and data cells, and for fragments whose font size getFontSize cannot
   * read.
   */
  private static final short EXCEL_FONT_SIZE = 10;

  /**
   * Same light blue as the Word table headers.
   */
  private static final Color HEADER_FILL = new Color(0xE4, 0xF3, 0xFF);

  /**
   * Used only by the test run section titles.
   */
  private static final Color TITLE_COLOR = new Color(0x1D, 0x84, 0xC6);

  /**
   * Hex RGB without '#', as the XWPFTable border setters take it, shared by all six table borders.
   */
  private static final String WORD_BORDER_COLOR = "BFBFBF";

  /**
   * A4 in twentieths of a point.
   */
  private static final long A4_SHORT_SIDE = 11906L;

  /**
   * Page height in portrait and page width in landscape; setPageSetting swaps it with
   * A4_SHORT_SIDE.
   */
  private static final long A4_LONG_SIDE = 16838L;

  /**
   * Widest picture put in a Word run, in pixels; larger ones are scaled down.
   */
  private static final int MAX_PICTURE_WIDTH = 400;

  /**
   * Matches what follows "data:", e.g. "image/png;base64,<payload>". Group 1 allows letters only,
   * so a subtype such as "svg+xml" does not match. DOTALL lets the payload span line breaks, which
   * the MIME decoder then skips.
   */
  private static final Pattern DATA_IMAGE = Pattern.compile("image/([A-Za-z]+);base64,(.*)", Pattern.DOTALL);

  /**
   * Only static helpers, so no instances are made.
   */
  private ExportStylesGenerator() {
  }

  /**
   * Header cells: bold text on light blue, centred, thin borders.
   */
  public static CellStyle generateHeadersStyle(XSSFWorkbook wb) {
    // Starts from a thin-bordered style. The font is created on each call, so each header style
    // owns its own font.
    XSSFCellStyle style = createBorderedStyle(wb);
    style.setFont(createFont(wb, true, null, EXCEL_FONT_SIZE));
    // The fill only shows because the pattern below is SOLID_FOREGROUND; without it the cell stays
    // unfilled.
    style.setFillForegroundColor(new XSSFColor(HEADER_FILL, new DefaultIndexedColorMap()));
    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    style.setAlignment(HorizontalAlignment.CENTER);
    style.setVerticalAlignment(VerticalAlignment.CENTER);
    style.setWrapText(true);
    return style;
  }

  /**
   * Data cells: plain text, left aligned, vertically centred, wrapped, thin borders.
   */
  public static CellStyle getGeneralStyle(XSSFWorkbook wb) {
    XSSFCellStyle style = createBorderedStyle(wb);
    style.setFont(createFont(wb, false, null, EXCEL_FONT_SIZE));
    style.setAlignment(HorizontalAlignment.LEFT);
    style.setVerticalAlignment(VerticalAlignment.CENTER);
    style.setWrapText(true);
    return style;
  }

  /**
   * Section titles of the test run export: large bold blue text, centred.
   */
  public static CellStyle getTRHeaderStyle(XSSFWorkbook wb) {
    // Created directly rather than through createBorderedStyle, so titles get no borders.
    XSSFCellStyle style = wb.createCellStyle();
    // Bold, 14 points, in TITLE_COLOR.
    style.setFont(createFont(wb, true, TITLE_COLOR, (short) 14));
    style.setAlignment(HorizontalAlignment.CENTER);
    style.setVerticalAlignment(VerticalAlignment.CENTER);
    return style;
  }

  /**
   * Draws thin borders around the whole region, which a merged cell's own style does not do.
   */
  public static void setBordersToMergedRegion(CellRangeAddress region, XSSFSheet sheet) {
    // Each call restyles the cells on one edge of the region. Giving those cells a new style
    // afterwards replaces these borders, so call this after the cells have their final style.
    RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
    RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
    RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
    RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
  }

  /**
   * Font for one fragment of an HTML cell value: bold, italic, underline, strike-through, colour
   * and size follow the fragment's HTML and CSS.
   */
  public static Font getFontFromFragment(XSSFWorkbook wb, Element frag) {
    AttributeSet attrs = frag.getAttributes();
    // A fragment that is not in an HTMLDocument gets a new empty sheet, which still reads the CSS
    // the fragment itself carries.
    StyleSheet styleSheet = getStyleSheet(frag);
    // Null when font-size is missing or not in px or pt, and the font then falls back to
    // EXCEL_FONT_SIZE; e.g. "1.2em" gives 10 points.
    Integer size = getFontSize(attrs);
    XSSFFont font = createFont(wb, isBold(styleSheet, attrs), getColor(styleSheet, attrs),
        size != null ? size.shortValue() : EXCEL_FONT_SIZE);
    font.setItalic(isItalic(styleSheet, attrs));
    // Swing stores enclosing inline tags as keys in the content element's attributes, so isDefined
    // finds a surrounding <strike> or <s>.
    font.setStrikeout(hasDecoration(attrs, "line-through") || attrs.isDefined(HTML.Tag.STRIKE) || attrs.isDefined(HTML.Tag.S));
    // Underline is only ever switched on; a new font already has none.
    if (hasDecoration(attrs, "underline") || attrs.isDefined(HTML.Tag.U)) {
      font.setUnderline(Font.U_SINGLE);
    }
    return font;
  }

  /**
   * A4 page in the given orientation with margins in twentieths of a point (720 = half an inch).
   */
  public static void setPageSetting(XWPFDocument doc, boolean landscape, long marginTop, long marginRight, long marginBottom,
      long marginLeft) {
    CTBody body = doc.getDocument().getBody();
    // Each section part is reused when present and created only when missing, so repeated calls
    // overwrite values rather than adding elements.
    CTSectPr sectPr = body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr();
    CTPageSz pageSize = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
    // Landscape swaps the sides: 16838 wide by 11906 high, instead of 11906 by 16838.
    pageSize.setW(BigInteger.valueOf(landscape ? A4_LONG_SIDE : A4_SHORT_SIDE));
    pageSize.setH(BigInteger.valueOf(landscape ? A4_SHORT_SIDE : A4_LONG_SIDE));
    pageSize.setOrient(landscape ? STPageOrientation.LANDSCAPE : STPageOrientation.PORTRAIT);
    CTPageMar margins = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
    // Margins use the same twentieths of a point as the page size, so 1440 gives one inch.
    margins.setTop(BigInteger.valueOf(marginTop));
    margins.setRight(BigInteger.valueOf(marginRight));
    margins.setBottom(BigInteger.valueOf(marginBottom));
    margins.setLeft(BigInteger.valueOf(marginLeft));
  }

  /**
   * Full-width table with thin grey borders around and between all cells.
   */
  public static void setTableStyles(XWPFTable table) {
    // A percentage width makes the table span the text area between the page margins.
    table.setWidth("100%");
    // Every edge gets a single line of size 4, spacing 0, in grey. The two inside borders below
    // draw the lines between cells.
    table.setTopBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, WORD_BORDER_COLOR);
    table.setBottomBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, WORD_BORDER_COLOR);
    table.setLeftBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, WORD_BORDER_COLOR);
    table.setRightBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, WORD_BORDER_COLOR);
    table.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, WORD_BORDER_COLOR);
    table.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, WORD_BORDER_COLOR);
    // Cell padding in twentieths of a point: 40 at top and bottom, 80 at left and right.
    table.setCellMargins(40, 80, 40, 80);
  }

  /**
   * Places the table on the page: CENTER centres it, RIGHT and END push it right, anything else
   * keeps it left.
   */
  public static void setTableAlign(XWPFTable table, ParagraphAlignment alignment) {
    // A null alignment makes the switch throw NullPointerException. Values not listed, such as
    // LEFT or BOTH, take the default branch.
    switch (alignment) {
      case CENTER:
        table.setTableAlignment(TableRowAlign.CENTER);
        break;
      case RIGHT:
      case END:
        table.setTableAlignment(TableRowAlign.RIGHT);
        break;
      default:
        table.setTableAlignment(TableRowAlign.LEFT);
        break;
    }
  }

  /**
   * Applies a fragment's HTML formatting to its Word run. An image fragment with a base64 data
   * src is added as a picture; an image with any other src is written as "Image: " and the src,
   * as the docx4j path does, and is never fetched.
   *
   * @throws URISyntaxException when an image src is not a valid URI
   * @throws NoSuchFieldException when a data image's type has no POI picture type, e.g. webp
   * @throws IOException when the image data cannot be decoded or read
   */
  public static void setRichTextRunFont(XWPFRun run, Element frag)
      throws IOException, URISyntaxException, InvalidFormatException, NoSuchFieldException, IllegalAccessException {
    AttributeSet attrs = frag.getAttributes();
    // Image fragments return early, so a picture run never gets the bold, colour or size settings
    // below.
    if (HTML.Tag.IMG.toString().equals(frag.getName())) {
      addImage(run, attrs);
      return;
    }
    StyleSheet styleSheet = getStyleSheet(frag);
    // Bold and italic are always written, true or false, so a reused run loses its earlier values.
    // Underline and strike-through below are only ever turned on.
    run.setBold(isBold(styleSheet, attrs));
    run.setItalic(isItalic(styleSheet, attrs));
    if (hasDecoration(attrs, "underline") || attrs.isDefined(HTML.Tag.U)) {
      run.setUnderline(UnderlinePatterns.SINGLE);
    }
    if (hasDecoration(attrs, "line-through") || attrs.isDefined(HTML.Tag.STRIKE) || attrs.isDefined(HTML.Tag.S)) {
      run.setStrikeThrough(true);
    }
    Color color = getColor(styleSheet, attrs);
    if (color != null) {
      // Word takes six hex digits without '#' and no alpha; rgb(29,132,198) becomes "1D84C6".
      run.setColor(String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue()));
    }
    Integer size = getFontSize(attrs);
    if (size != null) {
      // Whole points after rounding in getFontSize, so 15px becomes 11.
      run.setFontSize(size);
    }
  }

  /**
   * Puts a picture, or a text placeholder, into the run. It returns without change when there is
   * no src, and when a data URI is not image/<letters>;base64. Width and height come from the HTML
   * attributes when they are plain pixel numbers, otherwise from the image itself, and are then
   * capped at MAX_PICTURE_WIDTH.
   */
  private static void addImage(XWPFRun run, AttributeSet attrs)
      throws IOException, URISyntaxException, InvalidFormatException, NoSuchFieldException, IllegalAccessException {
    Object srcAttribute = attrs.getAttribute(HTML.Attribute.SRC);
    // An img without src adds nothing and leaves the run as it was.
    if (srcAttribute == null) {
      return;
    }
    String src = srcAttribute.toString().trim();
    // The src is parsed before the scheme check, so a malformed external src throws
    // URISyntaxException instead of being written as text.
    URI uri = new URI(src);
    if (!"data".equalsIgnoreCase(uri.getScheme())) {
      // Position 0 replaces any text already held in the run's first text element.
      run.setText("Image: " + src, 0);
      return;
    }
    // For a data URI the scheme-specific part is everything after "data:", which the pattern
    // splits into the subtype and the payload.
    Matcher matcher = DATA_IMAGE.matcher(uri.getSchemeSpecificPart());
    if (!matcher.matches()) {
      return;
    }
    String subtype = matcher.group(1).toUpperCase(Locale.ROOT);
    // The POI constant is looked up by name: image/png gives Document.PICTURE_TYPE_PNG.
    int pictureType = Document.class.getField("PICTURE_TYPE_" + ("JPG".equals(subtype) ? "JPEG" : subtype)).getInt(null);
    byte[] bytes;
    try {
      // The MIME decoder skips characters outside the base64 alphabet, so wrapped payloads decode.
      // Whatever it still rejects becomes an IOException.
      bytes = Base64.getMimeDecoder().decode(matcher.group(2));
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid base64 image data", e);
    }
    // The image is decoded only to measure it. The original bytes, not this BufferedImage, go into
    // the document.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
    // ImageIO returns null when no installed reader accepts the bytes, e.g. a payload labelled png
    // that holds no image.
    if (image == null) {
      throw new IOException("Unreadable image data");
    }
    int width = getPixels(attrs.getAttribute(HTML.Attribute.WIDTH), image.getWidth());
    // A missing height keeps the aspect ratio of the chosen width: an 800x600 image with
    // width="200" gets a height of 200*600/800 = 150. Math.max stops a zero-width image from
    // dividing by zero.
    int height = getPixels(attrs.getAttribute(HTML.Attribute.HEIGHT), width * image.getHeight() / Math.max(1, image.getWidth()));
    // Scaling is proportional, in integer arithmetic: 800x600 becomes 400x300.
    if (width > MAX_PICTURE_WIDTH) {
      height = height * MAX_PICTURE_WIDTH / width;
      width = MAX_PICTURE_WIDTH;
    }
    // Empties any text at position 0, so only the picture shows.
    run.setText("", 0);
    // Integer scaling can reach 0 (a 2000x1 image gives 400x0), hence the minimum height of 1. The
    // file name only carries the extension.
    run.addPicture(new ByteArrayInputStream(bytes), pictureType, "image." + subtype.toLowerCase(Locale.ROOT),
        Units.pixelToEMU(width), Units.pixelToEMU(Math.max(1, height)));
  }

  /**
   * Accepts only whole numbers with an optional px suffix, e.g. "120" or "120px". Values such as
   * "50%", "12.5" and "12 px" return defaultValue. A number too large for int makes parseInt throw
   * NumberFormatException.
   */
  private static int getPixels(Object value, int defaultValue) {
    if (value != null && value.toString().trim().matches("\\d+(px)?")) {
      return Integer.parseInt(value.toString().trim().replace("px", ""));
    }
    return defaultValue;
  }

  /**
   * Each call adds a new style to the workbook, so asking for a style per cell adds one style per
   * cell.
   */
  private static XSSFCellStyle createBorderedStyle(XSSFWorkbook wb) {
    XSSFCellStyle style = wb.createCellStyle();
    style.setBorderTop(BorderStyle.THIN);
    style.setBorderBottom(BorderStyle.THIN);
    style.setBorderLeft(BorderStyle.THIN);
    style.setBorderRight(BorderStyle.THIN);
    return style;
  }

  /**
   * Each call adds a new font to the workbook, even for identical settings. A null colour leaves
   * the font's default colour in place.
   */
  private static XSSFFont createFont(XSSFWorkbook wb, boolean bold, Color color, short size) {
    XSSFFont font = wb.createFont();
    font.setFontName(FONT_NAME);
    font.setFontHeightInPoints(size);
    font.setBold(bold);
    if (color != null) {
      font.setColor(new XSSFColor(color, new DefaultIndexedColorMap()));
    }
    return font;
  }

  private static StyleSheet getStyleSheet(Element frag) {
    return frag.getDocument() instanceof HTMLDocument ? ((HTMLDocument) frag.getDocument()).getStyleSheet() : new StyleSheet();
  }

  private static boolean isBold(StyleSheet styleSheet, AttributeSet attrs) {
    // True for a bold CSS font-weight read through the style sheet, or inside an enclosing
    // <strong> or <b>.
    return styleSheet.getFont(attrs).isBold() || attrs.isDefined(HTML.Tag.STRONG) || attrs.isDefined(HTML.Tag.B);
  }

  private static boolean isItalic(StyleSheet styleSheet, AttributeSet attrs) {
    return styleSheet.getFont(attrs).isItalic() || attrs.isDefined(HTML.Tag.EM) || attrs.isDefined(HTML.Tag.I);
  }

  private static boolean hasDecoration(AttributeSet attrs, String decoration) {
    // Substring test on the raw value, so "underline line-through" counts for both decorations.
    Object value = attrs.getAttribute(CSS.Attribute.TEXT_DECORATION);
    return value != null && value.toString().contains(decoration);
  }

  /**
   * The CSS colour (hex, rgb() or a colour name Swing knows), or null when none is set.
   */
  private static Color getColor(StyleSheet styleSheet, AttributeSet attrs) {
    // The attribute is checked first so that a fragment without a CSS colour gets null and keeps
    // the default colour, instead of whatever getForeground falls back to.
    return attrs.getAttribute(CSS.Attribute.COLOR) != null ? styleSheet.getForeground(attrs) : null;
  }

  /**
   * The CSS font size in points for px and pt values (12px gives 9), or null for none or other
   * units.
   */
  private static Integer getFontSize(AttributeSet attrs) {
    Object value = attrs.getAttribute(CSS.Attribute.FONT_SIZE);
    if (value == null) {
      return null;
    }
    // The whole trimmed value must match, e.g. "12px", "10.5pt" or "12 px". Values such as
    // "larger" or "1.2em" return null.
    Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(px|pt)").matcher(value.toString().trim());
    if (!matcher.matches()) {
      return null;
    }
    double number = Double.parseDouble(matcher.group(1));
    // px converts at 0.75 points each and is then rounded: 12px gives 9, and 13px gives 9.75,
    // which rounds to 10. The result is never below 1, so "0.4pt", which rounds to 0, becomes 1.
    return (int) Math.max(1, Math.round("px".equals(matcher.group(2)) ? number * 0.75 : number));
  }
}
