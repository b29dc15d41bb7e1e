package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.util.CantHappenException;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
  public static final String copyright = "(c) Copyright Example Corp.";
  static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);
  static final int sizeLimit = 300000;
  static final String tableTag = "TABLE".intern();
  static final String colDefTag = "COLDEF".intern();
  static final String xyGraphTag = "XYGRAPH".intern();
  static final String categoryTag = "CATEGORY".intern();
  static final String pivotTableTag = "PIVOTTABLE".intern();
  static final String descriptionTag = "DESCRIPTION".intern();
  static final String dimensionsTag = "DIMENSIONS".intern();
  static final String valuesTag = "VALUES".intern();
  static final String columnTag = "COLUMN".intern();
  static final String dataTag = "DATA".intern();
  static final String DATAROW_TAG = "DATAROW".intern();
  static final String dataColumnTag = "DATACOLUMN".intern();

  abstract class EscapingProcessor extends ElementHandler {
    // Prefixes every comma with a backslash.
    protected String escapeCommas(String s) {
      StringBuffer b = new StringBuffer();
      for (int i = 0, l = s.length(); i < l; i++) {
        char c = s.charAt(i); 
        if (c == ',') {
          b.append('\\');
        }
        b.append(c);
      }
      return b.toString();
    }
  }


  static class DelegatingFormatter extends ChainedNode {

    public DelegatingFormatter(DelegatingFormatter n) {
      super(n);
    }

    DelegatingFormatter getNext() {
      return (DelegatingFormatter)next;
    }

    /**
     * Each forwarding method ends the chain quietly when there is no next node.
     */
    void addValue(int dimension, Comparable value) {
      if (getNext() != null) { getNext().addValue(dimension, value); }
    }
    
    void addValues(Comparable[] values) {
      if (getNext() != null) { getNext().addValues(values); }
    }

    void addBoundedRows(int seriesIndex, int seriesIndex2, int binSize, 
                        double[] lb, double[] yLower, double[] yUpper) {
      if (getNext() != null) { getNext().addBoundedRows(seriesIndex, seriesIndex2, binSize, lb, yLower, yUpper); }
    }

    void addCoordinates(int seriesIndex, int seriesIndex2, double[] x, double[] y, double[] z) {
      if (getNext() != null) { getNext().addCoordinates(seriesIndex, seriesIndex2, x, y, z); }
    }

    
    String formatValue(int dim, Comparable v) {
      // For a numeric column with labels, v must be a Double; other values are formatted with
      // toString, so v must not be null.
      if (schema.getDimension(dim).isNumeric()) {
        NumberFormats.NumericColumn column = (NumberFormats.NumericColumn)schema.getDimension(dim);
        if (column.hasLabels()) {
          return column.formatLabel(((Double)v).doubleValue());
        }
      }
      return v.toString();        
    }

  }

  static class NamePrefix extends IndexedValue {
    int prefixLength;

    public NamePrefix(String p, String l, double v) {
      super(l, v);
      this.prefixLength = p.length();
      // Checked only with assertions enabled. For example, p "Q1" and label "Q1 North" give prefix
      // "Q1".
      assert l.startsWith(p);
    }

    public String getPrefix() {
      return label.substring(0, prefixLength);
    }

    public int getPrefixLength() {
      return prefixLength;
    }
  }

  class PivotTableProcessor extends ElementHandler {
    public static final String copyright = "(c) Copyright Example Corp.";

    // Draw-as kinds.
    final int pieKind = 0;
    final int pie3DKind = 1;
    final int ringKind = 2;
    final int barKind = 3;
    final int bar3DKind = 4;
    /**
     * Kinds 5 to 7 appear in neither drawAs array, so no drawAs value selects them.
     */
    final int spareKind5 = 5;
    final int spareKind6 = 6;
    final int spareKind7 = 7;
    final int googlePieKind = 8;
    final int googlePie3DKind = 9;
    final int googleBarKind = 10;
    final int areaKind = 11;
    final int stackedBarKind = 12;
    final int stackedAreaKind = 13;
    final int lineKind = 14;
    final int line3DKind = 15;
    final int waterfallKind = 16;
    final int polarKind = 17;
    final int scatterKind = 18;
    final int xyAreaKind = 19;
    final int xyStackedAreaKind = 20;
    final int xyLineKind = 21;
    final int stepKind = 22;
    final int stepAreaKind = 23;
    final int timeSeriesKind = 24;
    final int tableKind = 25;

    ChainedNode sink;
    NumberFormats pivotModel;
    DelegatingFormatter chart;

    AttributesImpl columnAttributes = new AttributesImpl();

    Stack<State> stateStack = new Stack<State>();
    int dataColumnIndex;
    boolean inDataRow;
    boolean dataWrapped;
    int dimensionColumnCount = 0;
    int valueColumnCount = 0;
    /**
     * States are declared child-first because each one refers to its targets. The graph is root >
     * PIVOTTABLE > DESCRIPTION > DIMENSIONS or VALUES > COLUMN, and PIVOTTABLE > DATA > DATAROW >
     * DATACOLUMN.
     */
    State dataColumnState = new State(new Transition[]{});
    State dataRowState = new State(new Transition[]{new Transition(dataColumnTag, dataColumnState)});
    /**
     * The self-loop lets DATACOLUMN appear directly inside DATA, leaving the state at DATA.
     */
    State dataState = new State(new Transition[]{new Transition(DATAROW_TAG, dataRowState)}, dataColumnTag);
    State columnState = new State(new Transition[]{});
    State valuesState = new State(new Transition[]{new Transition(columnTag, columnState)});
    State dimensionsState = new State(new Transition[]{new Transition(columnTag, columnState)});
    State descriptionState = new State(new Transition[]{
        new Transition(dimensionsTag, dimensionsState),
        new Transition(valuesTag, valuesState)});
    State pivotTableState = new State(new Transition[]{
        new Transition(descriptionTag, descriptionState),
        new Transition(dataTag, dataState)});
    State rootState = new State(new Transition[]{
        new Transition(pivotTableTag, pivotTableState)});
  

    public PivotTableProcessor() {
      // The root state keeps the stack non-empty, so the first peek succeeds.
      stateStack.push(rootState);
    }
    
    @Override
    public String[] handledTags() {
      return new String[]{pivotTableTag, 
        descriptionTag, 
        dimensionsTag,
        valuesTag,
        columnTag,
        dataTag,
        DATAROW_TAG,
        dataColumnTag};
    }

    @Override
    protected boolean opensNode(final String name) {
      return false;
    }

    @Override
    protected boolean closesNode(final String name) {
      return true;
    }

    
    @Override
    public void handleStart(SaxNode saxNode, String name, Attributes attrs) {
      try {
      State currentState = stateStack.peek();
      stateStack.push(currentState.performTransition(name));
      // All per-table state, including the sink chain, is rebuilt for each PIVOTTABLE.
      if (name.equals(pivotTableTag)) {
        inDataRow = false;
        dataWrapped = false;
        dimensionColumnCount = 0;
        valueColumnCount = 0;

        // This list and drawAsEnums are matched by position, not by kind number: "Area" is entry 5
        // but maps to areaKind (11), and the Google names come last but map to 8 to 10. Adding or
        // reordering a name means changing both arrays at the same index.
        final String drawAsAtts[] = new String[]{
            "Pie", // 0
            "Pie3D", // 1
            "Ring", // 2
            "Bar", // 3
            "Bar3D", // 4
            "Area",  // 5
            "StackedBar",
            "StackedArea",
            "Line",  
            "Line3D",
            "Waterfall",
            "Polar",
            "Scatter",
            "XYArea",
            "XYStackedArea",
            "XYLine",
            "Step",
            "StepArea",
            "TimeSeries",
            "Table",
            "GooglePie",
            "GooglePie3D",
            "GoogleBar",
        };
        final int drawAsEnums[] = new int[]{
            pieKind, 
            pie3DKind, 
            ringKind, 
            barKind, 
            bar3DKind,
            areaKind,
            stackedBarKind,
            stackedAreaKind,
            lineKind, 
            line3DKind, 
            waterfallKind,
            polarKind, 
            scatterKind, 
            xyAreaKind,
            xyStackedAreaKind,
            xyLineKind,
            stepKind,
            stepAreaKind,
            timeSeriesKind,
            tableKind,
            googlePieKind, 
            googlePie3DKind, 
            googleBarKind};
        int drawAs = AttributeHelper.getIntOption(attrs, "drawAs", drawAsAtts, drawAsEnums,
            tableKind);
        if (drawAs == tableKind) {
          this.chart = new PxmlTableWriter();
        } else if (drawAs == pieKind || drawAs == pie3DKind
            || drawAs == ringKind || drawAs == googlePieKind
            || drawAs == googlePie3DKind || drawAs == googleBarKind) {
          this.chart = new PieChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "Pie"));
        } else if (drawAs == barKind || drawAs == bar3DKind
            || drawAs == areaKind || drawAs == stackedBarKind
            || drawAs == stackedAreaKind || drawAs == lineKind
            || drawAs == line3DKind || drawAs == waterfallKind) {
          this.chart = new BarChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "Bar"));
        } else if (drawAs == polarKind || drawAs == scatterKind
            || drawAs == stepKind || drawAs == stepAreaKind
            || drawAs == timeSeriesKind) {
          this.chart = new XYChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "Scatter"));
        } else {
          // Reached only for xyAreaKind, xyStackedAreaKind and xyLineKind; dropping the first two
          // characters turns "XYStackedArea" into "StackedArea".
          this.chart = new XYChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "XYLine").substring(2)); // Remove the "XY" prefix
        }

        ChainedNode sink_ch = new ChartSeries(chart);

        // Each sink wraps the previous one; the last one created receives the data first.
        this.sink = new AggregatingSink(sink_ch, AttributeHelper.getBooleanAttribute(attrs, "computeAggregatesOnInnermostDimension", true));

        sink = new PivotTableRowSorter(sink);

        sink = new DimensionSink(sink);
        
        sink = new InnerDimensionSink(sink);

        // OutputSink stays outermost until a PivotDataSink is added at the first bare DATACOLUMN.
        sink = new OutputSink(sink);
                
        // Handlers for DIMENSIONS, VALUES and COLUMN use pivotModel. The state machine only
        // reaches them inside a PIVOTTABLE, after this has run.
        pivotModel = new NumberFormats(attrs,
            AttributeHelper.getStringAttribute(attrs, "title", null), AttributeHelper.getStringAttribute(attrs,
                "drawAs", "Line"), AttributeHelper.getBooleanAttribute(attrs, "fidelity", false));

      } else if (name.equals(descriptionTag)) {
        // Nothing to do here.
      } else if (name.equals(dimensionsTag)) {
        // Counts are reset at each PIVOTTABLE, so this checks ordering within one table only.
        if (valueColumnCount > 0) {
          throw new DocumentStructureException(
              Res
              .getCodedMessage(
                  33023,
                  "stylesheet",
                  "HlPxmlToPxmlStyleSheet.PivotTableProcessor.startElementEvent",
                  "Encountered DIMENSIONS element at unexpected location within a PIVOTTABLE. DIMENSIONS need to be declared before any VALUES."));
        }
        // The default is an empty array when the attribute is present and null when it is absent,
        // so the two cases stay distinct when no int array is obtained.
        int[] inputOrder = AttributeHelper.getIntArrayAttribute(attrs, "inputOrder",
            AttributeHelper.getStringAttribute(attrs, "inputOrder", null) != null ? new int[0]
                : null);
        pivotModel.setInputOrder(inputOrder);
        int[] displaySelection = AttributeHelper.getIntArrayAttribute(attrs, "displaySelection",
            AttributeHelper.getStringAttribute(attrs, "displaySelection", null) != null ? new int[0]
                : null);
        pivotModel.setDimensionSelection(displaySelection);
        pivotModel.setHideEmpty(AttributeHelper.getBooleanAttribute(attrs,
            "displayRecurringValues", false)); 
      } else if (name.equals(valuesTag)) {

        int[] displaySelection = AttributeHelper.getIntArrayAttribute(attrs, "displaySelection",
            AttributeHelper.getStringAttribute(attrs, "displaySelection", null) != null ? new int[0]
                : null);
        pivotModel.setValueSelection(displaySelection);
        int[] outputOrder = AttributeHelper.getIntArrayAttribute(attrs, "outputOrder", new int[0]);
        if (outputOrder.length > 0) {
          boolean[] ascending = new boolean[outputOrder.length];
          String[] outputNames = AttributeHelper.getStringArrayAttribute(attrs, "outputOrder", new String[0]);
          for (int i = 0; i < outputOrder.length; i++) {
            // outputNames must have at least as many entries as outputOrder. A name starting with
            // "-" negates the index and leaves ascending false.
            if (outputNames[i].startsWith("-")) {
              outputOrder[i] = 0 - outputOrder[i]; // Use minus to signal descending order sort
            } else {
              ascending[i] = true;
            }
          }
          pivotModel.setSortOrder(outputOrder, ascending);
          // topN is applied only when a sort order is given; the default -1 means no limit.
          int topN = AttributeHelper.getIntAttribute(attrs, "topN", -1);
          if (topN > 0) {
            pivotModel.setLimit(topN);
          }
        }
        pivotModel.setShowTotals(AttributeHelper.getBooleanAttribute(attrs, "displayFactRows", /* Default */true));
      } else if (name.equals(columnTag)) {
        // The COLUMN state was just pushed, so the entry below the top is the parent. COLUMN is
        // reachable only from DIMENSIONS or VALUES, so the else branch handles value columns.
        if (stateStack.elementAt(stateStack.size() - 2) == dimensionsState) {
          dimensionColumnCount++;
          boolean isNumeric = AttributeHelper.getBooleanAttribute(attrs, "isNumeric", false);
          // Enum values are read only for numeric columns.
          String enumValues[] = isNumeric ? AttributeHelper.getStringListAttribute(attrs, "enumValues", (String[]) null, true) : null;
          // Bit set of the aggregates to compute
          int aggregates = 0;
          if (AttributeHelper.getBooleanAttribute(attrs, "computeTotal", true)) {
            // Only the total is on by default. For example, total plus average gives 1 | 8 = 9.
            aggregates |= 1;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeCount", false)) {
            aggregates |= 2;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeDistinctCount", false)) {
            aggregates |= 4;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeAverage", false)) {
            aggregates |= 8;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeMinimum", false)) {
            aggregates |= 0x10;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeMaximum", false)) {
            aggregates |= 0x20;
          }
          pivotModel.addDimension(AttributeHelper.getStringAttribute(attrs, "title", null),
              isNumeric, AttributeHelper.getStringAttribute(attrs, "selection", null),
              AttributeHelper.getStringAttribute(attrs, "format", null),
              enumValues,
              aggregates);
        } else {
          valueColumnCount++;
          pivotModel.addValue(AttributeHelper.getStringAttribute(attrs, "title", null),
              AttributeHelper.getBooleanAttribute(attrs, "isNumeric", false),
              AttributeHelper.getStringAttribute(attrs, "selection", null), null);
        }
      } else if (name.equals(dataTag)) {
        sink.startElement(columnAttributes);
        dataColumnIndex = 0;
      } else if (name.equals(DATAROW_TAG)) {
        inDataRow = true;
        sink.startRow();
        dataColumnIndex = 0;
      } else if (name.equals(dataColumnTag)) {
        // The first DATACOLUMN placed directly under DATA, outside any DATAROW, wraps the chain
        // once in a PivotDataSink; every later call in this table goes through it. Rows handled
        // before that point do not.
        if (!inDataRow && !dataWrapped) {
          dataWrapped = true;
          sink = new PivotDataSink(sink, pivotModel);
        }
        // Column indexes cover dimensions first and then values. With 2 dimensions and 3 values,
        // indexes 0 to 4 are accepted and a sixth DATACOLUMN throws.
        if (dataColumnIndex >= dimensionColumnCount + valueColumnCount) {
          throw new DocumentStructureException(
              Res.getCodedMessage(33024, "stylesheet",
                  "HlPxmlToPxmlStyleSheet.PivotTableProcessor.startElementEvent",
                  "Encountered a DATACOLUMN element for an undeclared column."));
        }
        sink.readValue(attrs, dataColumnIndex);
        dataColumnIndex++;
      } else {
        // Not reached for well-formed input: performTransition has already rejected any name
        // outside the state graph.
        throw new CantHappenException("Huh?");
      }
      } catch (Throwable thrown) {
        // DocumentStructureException from the state machine and the checks above leaves through
        // here, although handleStart does not declare it.
        throw rethrow(thrown);
      }
    }

    @Override
    public void handleEnd(String name) {
      // Pops the state pushed by the matching handleStart before any other end handling.
      stateStack.pop();
      if (name.equals(pivotTableTag)) {
        // Nothing to do here.
      } else if (name.equals(descriptionTag)) {
        // The schema is passed down the chain once all COLUMNs are declared, before any DATA.
        sink.setSchema(pivotModel);
      } else if (name.equals(dimensionsTag)) {
        // With exactly one selected dimension and a caption starting with "Bar", the node after
        // the chart's predecessor is replaced by a PieChart with the same caption.
        if (this.pivotModel.getDimensionSelection().getSize() == 1
            && this.pivotModel.getCaption().startsWith("Bar")) {
          chart.getPrevious().setNext(new PieChart(pivotModel.getCaption()));
        }
      } else if (name.equals(valuesTag) || name.equals(columnTag)) {
        // Nothing to do here.
      } else if (name.equals(dataTag)) {
        sink.endElement(columnAttributes);
      } else if (name.equals(DATAROW_TAG)) {
        // Each DATAROW is flushed as a unit, and the next row restarts at column 0.
        sink.flush();
        inDataRow = false;
        dataColumnIndex = 0;
      } else if (name.equals(dataColumnTag)) {
        // Nothing to do here.
      } else
        throw new CantHappenException("Huh?");
    }

    // Rethrows any throwable without declaring it.
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler accepts the throw; the
      // cast is erased, so the original Throwable, checked or not, leaves unchanged. The return
      // type only lets callers write "throw rethrow(...)".
      throw (T) thrown;
    }

    class Transition {
      public static final String copyright = "(c) Copyright Example Corp.";
      String name;
      State target;

      Transition(String n, State t) {
        this.name = n;
        this.target = t;
      }
    }

    class State {
      public static final String copyright = "(c) Copyright Example Corp.";
      Transition[] transitions;

      public State(Transition[] ts) {
        this.transitions = ts;
      }

      public State(Transition[] ts, String selfLoop) {
        this.transitions = ts;
        addSelfTransition(selfLoop);
      }

      public void addSelfTransition(String name) {
        // The self transition goes last, so an explicit transition with the same name is matched
        // first.
        Transition[] newTransitions = new Transition[transitions.length + 1];
        for (int i = 0; i < transitions.length; i++) {
          newTransitions[i] = transitions[i];
        }
        newTransitions[transitions.length] = new Transition(name, this);
        transitions = newTransitions;
      }

      public State performTransition(String d) throws DocumentStructureException {
        for (int i = 0; i < transitions.length; i++) {
          if (transitions[i].name.equals(d)) {
            return transitions[i].target;
          }
        }
        // Builds the list of expected names. For A, B, C it gives "A,B or C"; for a single name,
        // just "A"; with no transitions, the "Expected" part is left out.
        StringBuffer b = new StringBuffer(
            transitions.length == 0 ? "" : transitions[0].name);
        for (int i = 1; i < transitions.length - 1; i++) {
          b.append("," + transitions[i].name);
        }
        if (transitions.length > 1) {
          b.append(" or " + transitions[transitions.length - 1].name);
        }

        throw new DocumentStructureException(Res.getCodedMessageWithArgs(
            33025,
            "stylesheet",
            "HlPxmlToPxmlStyleSheet.PivotTableProcessor.State.performTransition",
            "{0} element encountered at unexpected position.{1}",
            new Object[] {
                d,
                transitions.length == 0 ? "" : " Expected " + b.toString()}));
      }
    }

  }

}
