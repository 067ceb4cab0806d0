// Stand-in for i-net Clear Reports (com.inet.report.Engine): loads a .rpt stand-in (a properties file, see
// stubs/README.md), runs its SQL on the injected connection and renders the result as plain UTF-8 text pages.
package com.inet.report;

import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A report engine: one report file, one run. execute() runs synchronously and once; page data is available
 * after it (before it, the page getters throw ReportException).
 */
public class Engine {
  private static final int LINE_TWIPS = 240;
  private static final Pattern PROMPT_REF = Pattern.compile("\\{\\?([^}]+)\\}");
  private static final Pattern CALL = Pattern.compile("(?i)(Date|DateTime|Time)\\s*\\((.*)\\)");

  private final String exportFormat;
  private Engine parent;
  private Path file;
  private String title;
  private String sql;
  private ReportProperties reportProperties = new ReportProperties();
  private Fields fields = new Fields();
  private final List<Group> groups = new ArrayList<>();
  private final List<Section> sections = new ArrayList<>();
  private final List<Engine> subReports = new ArrayList<>();
  private final List<EngineFinishListener> listeners = new ArrayList<>();
  private final EngineStatistics statistics = new EngineStatistics();
  private Connection connection;
  private boolean closeConnection;
  private Locale locale = Locale.getDefault();
  private Date printDate;
  private volatile boolean finished;
  private ReportException failure;
  private List<String> lines;
  private List<byte[]> pages;
  private int recordCount;

  /** @param exportFormat "pdf", "txt", ...: stored only, pages are plain UTF-8 text whatever the format */
  public Engine(String exportFormat) { this.exportFormat = exportFormat; }

  /** Loads the report (a path or a "file:" URL) and its subreports (file names beside it). */
  public void setReportFile(String pathOrFileUrl) throws ReportException {
    if (pathOrFileUrl == null) {
      throw new ReportException("No report file given");
    }
    long cpu = EngineStatistics.cpuTime();
    long wall = System.nanoTime();
    Path path;
    Properties p = new Properties();
    try {
      path = toPath(pathOrFileUrl);
      try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
        p.load(reader);
      }
    } catch (IOException | RuntimeException e) {
      throw new ReportException("Cannot read report file " + pathOrFileUrl + ": " + e, e);
    }
    load(path, p);
    statistics.loadingCpu = EngineStatistics.cpuTime() - cpu;
    statistics.loadingSystem = System.nanoTime() - wall;
  }

  /** The report file as a file: URL, null before setReportFile. */
  public URL getReportFile() {
    try {
      return file == null ? null : file.toUri().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getReportTitle() { return title; }
  public void addFinishListener(EngineFinishListener listener) { listeners.add(listener); }

  public void setConnection(Connection connection) { this.connection = connection; }

  /** Whether the connection is closed when this engine finishes. */
  public void setConnectionCloseOnFinishing(boolean close) { this.closeConnection = close; }

  public int getSubReportCount() throws ReportException { return subReports.size(); }

  public Engine getSubReport(int index) throws ReportException {
    if (index < 0 || index >= subReports.size()) {
      throw new ReportException("No subreport " + index);
    }
    return subReports.get(index);
  }

  public ReportProperties getReportProperties() throws ReportException { return reportProperties; }
  public Fields getFields() throws ReportException { return fields; }

  /**
   * Sets prompt number index from a string, parsed per prompt type: 6 number (BigDecimal), 9 "Date(y,m,d)"
   * or "yyyy-mm-dd", 15 "DateTime(y,m,d,h,mi,s)" or "yyyy-mm-dd hh:mm:ss", 10 "Time(h,mi,s)" or "hh:mm:ss",
   * others the string; "null" is null.
   */
  public void setPrompt(String value, int index) throws ReportException {
    if (index < 0 || index >= fields.prompts.size()) {
      throw new ReportException("No prompt " + index);
    }
    PromptField prompt = fields.prompts.get(index);
    prompt.setPromptValue(parsePrompt(value, prompt));
  }

  public Locale getLocale() { return locale; }
  public void setLocale(Locale locale) { this.locale = locale; }

  /** The print date for the special fields (default: when execute() starts). */
  public void setPrintDate(Date printDate) { this.printDate = printDate; }

  public int getGroupCount() { return groups.size(); }

  /** @param index one-based */
  public Group getGroup(int index) { return groups.get(index - 1); }

  /** The sections in design order (the live list). */
  public List<Section> getSections() { return sections; }

  public DatabaseTables getDatabaseTables() throws ReportException { return new DatabaseTables(this); }

  /**
   * Runs the SQL, renders the pages (subreports run here too, their lines appended after this report's),
   * closes the connection where asked, marks the engine finished and tells its listeners. A later call does
   * nothing. A failure (SQL included) still finishes the engine and is thrown as ReportException.
   */
  public void execute() throws ReportException {
    if (finished) {
      return;
    }
    statistics.renderStartDate = System.currentTimeMillis();
    long cpu = EngineStatistics.cpuTime();
    long wall = System.nanoTime();
    long subCpu = 0;
    try {
      if (printDate == null) {
        printDate = new Date(statistics.renderStartDate);
      }
      if (parent != null) {
        for (PromptField p : fields.prompts) {
          PromptField main = parent.fields.findPrompt(p.getName());
          if (p.getPromptValue() == null && main != null) {
            p.setPromptValue(main.getPromptValue());
          }
        }
      }
      List<Map<String, Object>> rows = fetch();
      recordCount = rows.size();
      List<String> out = render(rows);
      for (Engine sub : subReports) {
        long subStart = EngineStatistics.cpuTime();
        try {
          sub.execute();
        } finally {
          subCpu += EngineStatistics.cpuTime() - subStart;
        }
        out.add("");
        out.addAll(sub.lines);
      }
      lines = out;
      // Pages are UTF-8 text lines whatever export format the constructor was given. In i-net
      // Clear Reports, page data is the report rendered in that format.
      pages = paginate(out);
    } catch (ReportException e) {
      failure = e;
    } catch (RuntimeException e) {
      failure = new ReportException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    } finally {
      statistics.subExecutionCpu = subCpu;
      statistics.mainExecutionCpu = EngineStatistics.cpuTime() - cpu - subCpu;
      statistics.executionSystem = System.nanoTime() - wall;
      for (Engine sub : subReports) {
        sub.abort("The main report failed before this subreport ran");
      }
      finish();
    }
    if (failure != null) {
      throw failure;
    }
  }

  /** Finishes an engine that will not be executed (closes its and its subreports' connections where asked). */
  void abort(String reason) {
    for (Engine sub : subReports) {
      sub.abort(reason);
    }
    if (!finished) {
      failure = new ReportException(reason);
      finish();
    }
  }

  public boolean isFinish() { return finished; }
  public int getPageCount() throws ReportException { return rendered().size(); }

  /** @param page one-based */
  public byte[] getPageData(int page) throws ReportException {
    List<byte[]> all = rendered();
    if (page < 1 || page > all.size()) {
      throw new ReportException("Page " + page + " does not exist; the report has " + all.size() + " pages");
    }
    return all.get(page - 1);
  }

  /** The rows read by this report's own SQL (not its subreports'); 0 before execute(). */
  public int getRecordCount() throws ReportException { return recordCount; }

  public int getDocumentPageCount() throws ReportException { return rendered().size(); }

  /** Bytes of the rendered pages; 0 before execute(). */
  public long getCacheSize() throws ReportException {
    long size = 0;
    for (byte[] page : pages != null ? pages : List.<byte[]>of()) {
      size += page.length;
    }
    return size;
  }

  /** Always false: the stand-in has no page limit. */
  public boolean isPageLimitExceeded() throws ReportException { return false; }

  public EngineStatistics getStatistics() { return statistics; }

  Connection connection() { return connection; }

  private List<byte[]> rendered() throws ReportException {
    if (failure != null) {
      throw new ReportException(failure.getMessage(), failure);
    }
    if (pages == null) {
      throw new ReportException("The report has not been executed");
    }
    return pages;
  }

  private void finish() {
    if (closeConnection && connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    finished = true;
    for (EngineFinishListener listener : new ArrayList<>(listeners)) {
      try {
        listener.engineFinish(new EngineFinishEvent(this));
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  private static Path toPath(String s) {
    if (s.regionMatches(true, 0, "file:", 0, 5)) {
      try {
        return Paths.get(new URI(s)).toAbsolutePath().normalize();
      } catch (Exception e) {
        s = s.substring(5);
      }
    }
    return Paths.get(s).toAbsolutePath().normalize();
  }

  /**
   * Reads the report as a Java properties file of title, sql, prompt, group, section and subreport
   * keys. i-net Clear Reports reads Crystal Reports .rpt files.
   */
  private void load(Path path, Properties p) throws ReportException {
    file = path;
    title = p.getProperty("title");
    sql = p.getProperty("sql", "").trim().isEmpty() ? null : p.getProperty("sql").trim();
    reportProperties = new ReportProperties();
    ReportProperties rp = reportProperties;
    rp.setPaperWidth(intOf(p, "paper.width", rp.getPaperWidth()));
    rp.setPaperHeight(intOf(p, "paper.height", rp.getPaperHeight()));
    rp.setMarginLeft(intOf(p, "margin.left", rp.getMarginLeft()));
    rp.setMarginTop(intOf(p, "margin.top", rp.getMarginTop()));
    rp.setMarginRight(intOf(p, "margin.right", rp.getMarginRight()));
    rp.setMarginBottom(intOf(p, "margin.bottom", rp.getMarginBottom()));
    fields = new Fields();
    groups.clear();
    sections.clear();
    subReports.clear();
    for (int i = 0; has(p, "prompt." + i); i++) {
      String k = "prompt." + i + ".";
      fields.prompts.add(new PromptField(required(p.getProperty(k + "name"), k + "name"), intOf(p, k + "type", 11)));
    }
    for (int i = 0; has(p, "group." + i); i++) {
      groups.add(new Group(boolOf(p, "group." + i + ".repeatHeader", false)));
    }
    for (int s = 0; has(p, "section." + s); s++) {
      Section section = new Section();
      for (int e = 0; has(p, "section." + s + ".element." + e); e++) {
        section.getElementsV().add(element(p, "section." + s + ".element." + e));
      }
      sections.add(section);
    }
    for (int i = 0; parent == null && p.getProperty("subreport." + i) != null; i++) {
      Engine sub = new Engine(exportFormat);
      sub.parent = this;
      sub.setReportFile(file.resolveSibling(p.getProperty("subreport." + i).trim()).toString());
      subReports.add(sub);
    }
  }

  private Element element(Properties p, String key) throws ReportException {
    String kind = p.getProperty(key, "").trim();
    String k = key + ".";
    if ("text".equals(kind)) {
      List<Paragraph> paragraphs = new ArrayList<>();
      for (String line : p.getProperty(k + "text", "").split("\n", -1)) {
        List<Element> parts = new ArrayList<>();
        for (String part : line.split("\\|", -1)) {
          parts.add(new TextPart(part));
        }
        paragraphs.add(new Paragraph(parts));
      }
      Text text = new Text(paragraphs);
      text.setForeColor(intOf(p, k + "foreColor", 0));
      return text;
    }
    if (!"field".equals(kind)) {
      throw new ReportException(file + ": " + key + " must be text or field");
    }
    String name = p.getProperty(k + "name");
    String ref = p.getProperty(k + "refName");
    int valueType = intOf(p, k + "valueType", -1);
    Field field;
    switch (intOf(p, k + "kind", 14)) {
      case 10:
        int special = intOf(p, k + "special", 0);
        field = new SpecialField(name, special, valueType >= 0 ? valueType : special == 1 ? 10 : 9);
        break;
      case 11:
        field = new SummaryField(name != null ? name : ref, valueType >= 0 ? valueType : 6);
        break;
      case 13:
        field = new FormulaField(name, required(p.getProperty(k + "formula"), k + "formula"), valueType >= 0 ? valueType : 11);
        ((FormulaField) field).setFormulaType(intOf(p, k + "formulaType", 0));
        break;
      case 14:
        field = new DatabaseField(name != null ? name : ref, required(ref, k + "refName"), valueType >= 0 ? valueType : 11);
        break;
      case 16:
        int index = intOf(p, k + "prompt", 0);
        if (index < 0 || index >= fields.prompts.size()) {
          throw new ReportException(file + ": " + k + "prompt: no prompt " + index);
        }
        field = fields.prompts.get(index);
        break;
      default:
        throw new ReportException(file + ": " + k + "kind must be 10, 11, 13, 14 or 16");
    }
    FieldElement fe = new FieldElement(field);
    fe.setForeColor(intOf(p, k + "foreColor", 0));
    fe.suppress = boolOf(p, k + "suppress", fe.suppress);
    fe.useThousandsSeparator = boolOf(p, k + "useThousandsSeparator", fe.useThousandsSeparator);
    fe.decimalSeparatorSymbol = p.getProperty(k + "decimalSeparator", fe.decimalSeparatorSymbol);
    fe.thousandsSeparatorSymbol = p.getProperty(k + "thousandsSeparator", fe.thousandsSeparatorSymbol);
    fe.nDecimalPlaces = intOf(p, k + "nDecimalPlaces", fe.nDecimalPlaces);
    fe.rounding = intOf(p, k + "rounding", fe.rounding);
    String formula = p.getProperty(k + "nDecimalPlacesFormula");
    fe.nDecimalPlacesFormula = formula == null ? null : new FormulaField(null, formula, 6);
    formula = p.getProperty(k + "roundingFormula");
    fe.roundingFormula = formula == null ? null : new FormulaField(null, formula, 6);
    fe.allowFieldClipping = boolOf(p, k + "allowFieldClipping", fe.allowFieldClipping);
    fe.width = intOf(p, k + "width", fe.width);
    fe.zeroValueString = p.getProperty(k + "zeroValueString");
    fe.suppressIfZero = boolOf(p, k + "suppressIfZero", fe.suppressIfZero);
    fe.useLeadingZero = boolOf(p, k + "useLeadingZero", fe.useLeadingZero);
    fe.negativeType = intOf(p, k + "negativeType", fe.negativeType);
    fe.dateTimeOrder = intOf(p, k + "dateTimeOrder", fe.dateTimeOrder);
    fe.secondType = intOf(p, k + "secondType", fe.secondType);
    fe.horAlign = intOf(p, k + "horAlign", fe.horAlign);
    return fe;
  }

  private String required(String value, String key) throws ReportException {
    if (value == null || value.trim().isEmpty()) {
      throw new ReportException(file + ": " + key + " missing");
    }
    return value.trim();
  }

  private static boolean has(Properties p, String prefix) {
    for (String key : p.stringPropertyNames()) {
      if (key.equals(prefix) || key.startsWith(prefix + ".")) {
        return true;
      }
    }
    return false;
  }

  private int intOf(Properties p, String key, int def) throws ReportException {
    String v = p.getProperty(key);
    try {
      return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      throw new ReportException(file + ": " + key + " is not a number: " + v, e);
    }
  }

  private static boolean boolOf(Properties p, String key, boolean def) {
    String v = p.getProperty(key);
    return v == null || v.trim().isEmpty() ? def : Boolean.parseBoolean(v.trim());
  }

  private static Object parsePrompt(String value, PromptField prompt) throws ReportException {
    if (value == null || "null".equals(value.trim())) {
      return null;
    }
    String v = value.trim();
    try {
      int[] n = call(v);
      switch (prompt.getPromptType()) {
        case 6:
          return new BigDecimal(v);
        case 9:
          return n != null ? java.sql.Date.valueOf(String.format("%04d-%02d-%02d", n[0], n[1], n[2]))
              : java.sql.Date.valueOf(v);
        case 10:
          return n != null ? Time.valueOf(String.format("%02d:%02d:%02d", n[0], n[1], n[2])) : Time.valueOf(v);
        case 15:
          return n != null ? Timestamp.valueOf(String.format("%04d-%02d-%02d %02d:%02d:%02d", n[0], n[1], n[2],
              n[3], n[4], n[5])) : Timestamp.valueOf(v);
        default:
          return value;
      }
    } catch (RuntimeException e) {
      throw new ReportException("Invalid value for prompt " + prompt.getName() + ": " + value, e);
    }
  }

  /** The numbers of "Date(2012,06,15)", "DateTime(...)" or "Time(...)"; null for other text. */
  private static int[] call(String v) {
    Matcher call = CALL.matcher(v);
    if (!call.matches()) {
      return null;
    }
    String[] args = call.group(2).split(",");
    int[] n = new int[args.length];
    for (int i = 0; i < args.length; i++) {
      n[i] = Integer.parseInt(args[i].trim());
    }
    return n;
  }

  private List<Map<String, Object>> fetch() throws ReportException {
    List<Map<String, Object>> rows = new ArrayList<>();
    if (sql == null) {
      return rows;
    }
    Connection conn = connection != null ? connection : parent != null ? parent.connection : null;
    if (conn == null) {
      throw new ReportException("No database connection for " + file);
    }
    List<PromptField> binds = new ArrayList<>();
    StringBuilder query = new StringBuilder();
    Matcher m = PROMPT_REF.matcher(sql);
    while (m.find()) {
      PromptField prompt = fields.findPrompt(m.group(1).trim());
      if (prompt == null) {
        throw new ReportException(file + ": the SQL names an unknown prompt " + m.group(1));
      }
      binds.add(prompt);
      m.appendReplacement(query, "?");
    }
    m.appendTail(query);
    long cpu = EngineStatistics.cpuTime();
    long wall = System.nanoTime();
    try (PreparedStatement st = conn.prepareStatement(query.toString())) {
      for (int i = 0; i < binds.size(); i++) {
        Object value = binds.get(i).getPromptValue();
        if (value == null) {
          int t = binds.get(i).getPromptType();
          st.setNull(i + 1, t == 6 ? Types.NUMERIC : t == 9 ? Types.DATE : t == 10 ? Types.TIME
              : t == 15 ? Types.TIMESTAMP : Types.VARCHAR);
        } else {
          st.setObject(i + 1, value);
        }
      }
      try (ResultSet rs = st.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
          Map<String, Object> row = new HashMap<>();
          for (int c = 1; c <= md.getColumnCount(); c++) {
            row.put(md.getColumnLabel(c).toUpperCase(Locale.ROOT), rs.getObject(c));
          }
          rows.add(row);
        }
      }
    } catch (SQLException e) {
      throw new ReportException(e.getMessage(), e);
    } finally {
      statistics.dataFetchingCpu = EngineStatistics.cpuTime() - cpu;
      statistics.dataFetchingSystem = System.nanoTime() - wall;
    }
    return rows;
  }

  private List<String> render(List<Map<String, Object>> rows) throws ReportException {
    List<String> out = new ArrayList<>();
    if (title != null) {
      out.add(title);
    }
    List<FieldElement> shown = new ArrayList<>();
    for (Section section : sections) {
      for (Element e : section.getElementsV()) {
        if (e instanceof Text) {
          Text text = (Text) e;
          for (int i = 0; i < text.getParagraphCount(); i++) {
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < text.getParagraph(i).getPartCount(); j++) {
              Element part = text.getParagraph(i).getPart(j);
              if (part instanceof TextPart && ((TextPart) part).getText() != null) {
                line.append(((TextPart) part).getText());
              }
            }
            out.add(line.toString());
          }
        } else if (e instanceof FieldElement && !((FieldElement) e).isSuppress()) {
          shown.add((FieldElement) e);
        }
      }
    }
    for (PromptField prompt : fields.prompts) {
      out.add(prompt.getName() + ": " + (prompt.getPromptValue() == null ? "" : prompt.getPromptValue()));
    }
    for (Map<String, Object> row : rows) {
      StringJoiner line = new StringJoiner("\t");
      for (FieldElement fe : shown) {
        line.add(value(fe, row));
      }
      out.add(line.toString());
    }
    return out;
  }

  private String value(FieldElement fe, Map<String, Object> row) throws ReportException {
    Field field = fe.getField();
    Object v;
    switch (field.getType()) {
      // Formula fields print their formula text. i-net Clear Reports evaluates the formula and
      // prints its result.
      case 13:
        String formula = ((FormulaField) field).getFormula();
        return formula == null ? "" : formula;
      case 10:
        // Only the print date (0) and print time (1) give text; any other special field is empty
        // here. The library fills others too, such as page numbers.
        int special = ((SpecialField) field).getSpecialType();
        return special == 0 ? new java.sql.Date(printDate.getTime()).toString()
            : special == 1 ? new Time(printDate.getTime()).toString() : "";
      case 16:
        v = ((PromptField) field).getPromptValue();
        break;
      case 14:
        v = column(row, ((DatabaseField) field).getRefName());
        break;
      default:
        return "";
    }
    // Numbers use only the field's decimal places and its two separators. Rounding, negative type,
    // zero string, leading zero and width are loaded but not applied here, unlike the library's
    // number formatting.
    if (v instanceof Number && field.getValueType() == 6) {
      return number(fe, v.toString());
    }
    return v == null ? "" : v.toString();
  }

  private Object column(Map<String, Object> row, String refName) throws ReportException {
    String column = refName.substring(refName.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
    if (!row.containsKey(column)) {
      throw new ReportException(file + ": the query has no column " + column + " (field " + refName + ")");
    }
    return row.get(column);
  }

  private static String number(FieldElement fe, String value) {
    BigDecimal n;
    try {
      n = new BigDecimal(value).setScale(Math.max(0, fe.getNDecimalPlaces()), RoundingMode.HALF_UP);
    } catch (NumberFormatException e) {
      return value;
    }
    String plain = n.abs().toPlainString();
    int dot = plain.indexOf('.');
    StringBuilder b = new StringBuilder(dot < 0 ? plain : plain.substring(0, dot));
    if (fe.getUseThousandsSeparator() && fe.getThousandsSeparatorSymbol() != null) {
      for (int i = b.length() - 3; i > 0; i -= 3) {
        b.insert(i, fe.getThousandsSeparatorSymbol());
      }
    }
    if (dot >= 0) {
      b.append(fe.getDecimalSeparatorSymbol() == null ? "." : fe.getDecimalSeparatorSymbol()).append(plain.substring(dot + 1));
    }
    return (n.signum() < 0 ? "-" : "") + b;
  }

  private List<byte[]> paginate(List<String> all) {
    ReportProperties rp = reportProperties;
    // Every line counts as 240 twips, so lines per page are the printable height over 240, at
    // least 1. For example, (1440 - 120 - 120) / 240 = 5. The library lays pages out by section
    // and element heights instead.
    int perPage = Math.max(1, (rp.getPaperHeight() - rp.getMarginTop() - rp.getMarginBottom()) / LINE_TWIPS);
    List<byte[]> result = new ArrayList<>();
    int i = 0;
    do {
      StringBuilder page = new StringBuilder();
      for (String line : all.subList(i, Math.min(all.size(), i + perPage))) {
        page.append(line).append('\n');
      }
      result.add(page.toString().getBytes(StandardCharsets.UTF_8));
      i += perPage;
    } while (i < all.size());
    return result;
  }
}
