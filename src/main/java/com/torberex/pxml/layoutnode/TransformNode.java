package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;
import com.torberex.pxml.util.expressionparser.UnknownUnitException;
import com.torberex.pxml.util.expressionparser.VariableResolver;

import java.awt.geom.AffineTransform;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/** The transform node class. The children of a &lt;transform&gt;
 *  node are arranged as with a &lt;box&gt; and transformed.<br><br>
 *
 *  The <code>transformInstructions</code> attribute is a list of commands
 *  separated by blanks or commas:<br>
 *  <code>translate tx ty</code>, <code>scale sx sy</code>,
 *  <code>skew kx ky</code> (or <code>shear kx ky</code>), <code>rotate angle</code>
 *  and <code>matrix a b c d e f</code>.
 *  <br>a,b,...,f are numberExprs which fill the 6 values of the matrix: <br>
 *  <pre>| a c e |    <br>| b d f |    </pre>
 *  <br>These values are parameterized with respect to the fixed components of the
 *  transform node: <i>width, length, parentwidth, parentlength</i><br><br> 
 */
public class TransformNode extends PropagatingBox
{
    /**
     * Copyright text is embedded in .class file.
     */
    public static final String copyright3 = "(c) Copyright Example Vendor";
    
    boolean preConcatenate; // if true, the parsed transform is pre-concatenated to the base transform
    
    /** Constructor. */
    public TransformNode(int id)
    {
        super(id);
    }
    
    /**
     * Reads the defined orientation attribute. If there is none, the parent's value
     * is used, else the super implementation is called.
     * @see LayoutNode#readOrientation(Attributes)
     */
    @Override
    public void readOrientation(Attributes atts)
    {
        String rawValue = AttributeHelper.getStringAttribute(atts, "orientation", null);
        if(rawValue == null) {
            // With no attribute, a parent node is required here. isReversed and getOverflowMode,
            // by contrast, check for a missing parent.
            horizontal = getParent().isHorizontal();
        } else {
            super.readOrientation(atts);
        }
    }
    
    /** 
     * Reads the defined fillingDirection attribute. If there is none, the parent's
     * value is used, else the super implementation is called.
     * @see LayoutNode#readFillingDirection(Attributes)
     */
    @Override
    public void readFillingDirection(Attributes attlist)
    {
        String rawValue = AttributeHelper.getStringAttribute(attlist, "fillingDirection", null);
        if(rawValue == null) {
            fillForward = getParent().isFillForward();
        } else {
            super.readFillingDirection(attlist);
        }
    }
    
    /** 
     * Reads the defined mirrored attribute. If there is none, the parent's value
     * is used, else the super implementation is called.
     * @see LayoutNode#readMirrored(Attributes)
     */
    @Override
    public void readMirrored(Attributes atts)
    {
        String rawValue = AttributeHelper.getStringAttribute(atts, "mirrored", null);
        if(rawValue == null) {
            mirrored = getParent().isMirrored();
        } else {
            super.readMirrored(atts);
        }
    }
    
    /* Uses the parent's value when there is a parent. */
    @Override
    protected boolean isReversed()
    {
        // A transform with no parent falls back to its own value. Otherwise the parent's effective
        // value wins over anything set on this node.
        if(getParent() == null) {
            return super.isReversed();
        } else {
            return getParent().isEffectivelyReversed();
        }
    }
    
    /**
     * The children of a transform keep their own coordinates, as the shapes of a drawing do: they
     * are not stacked...
     */
    @Override
    public void stackChild(LayoutNode child)
    {
    }

    /** ...nor propagated to clones of this node. */
    @Override
    public void onChildInitialized(LayoutNode child)
    {
    }

    /* Uses the parent's value when there is a parent. */
    @Override
    protected int getOverflowMode()
    {
        if(getParent() == null) {
            return super.getOverflowMode();
        } else {
            return getParent().getEffectiveOverflowMode();
        }
    }
    
    
    @Override
    public void initTransform(Attributes atts) 
    {
        // The flag is read through TransformNode.this in applyTransform, so it applies to every
        // manager of this node, clones included.
        preConcatenate = AttributeHelper.getBooleanAttribute (atts, "preConcatenate", false);
        
        // Obtain transformInstructions
        String transformInstructions = AttributeHelper.getStringAttribute(atts, "transformInstructions", null);
        // Without matrixValues, applyTransform keeps only the base transform.
        if(transformInstructions == null) {
            // Leaves the transform matrix initialized with an identity transform
            transformManager = new PrePostTransformManager(this, (String[][]) null);
            return;
        }
        
        // A bad instruction throws before transformState is replaced.
        String[][] matrix = parseTransformInstructions(transformInstructions);
        transformManager = new PrePostTransformManager(this, matrix);

    }
    
    @SneakyThrows
    protected String[][] parseTransformInstructions(String instructions) 
    {
        // Matrices hold expression strings, not numbers, so width, length and the parent sizes are
        // resolved only when the transform is evaluated. Rows are [a c e] and [b d f]. The third
        // row, 0 0 1, is implied.
        String[][] totalTransformationMatrix = {{"1","0","0"}, 
                        {"0","1","0"}};
        // One scratch matrix is reused for every command. This works because multiplyMatrices
        // copies its strings into a new array.
        String[][] oneTransformationMatrix = new String[2][3];
        
        // Blanks and commas both separate tokens, and runs of them count as one. An argument
        // expression therefore cannot contain a blank or a comma.
        StringTokenizer tokenizer = new StringTokenizer(instructions, " ,");
        // readArgs overwrites only the first nArgs entries, so entries left from an earlier
        // command are never read.
        String[] args = new String[6];
        
        while(tokenizer.hasMoreElements()) {
            String nextToken = tokenizer.nextToken();
            if(nextToken.equals("translate")) {
                readArgs(tokenizer, args, 2, nextToken);
                setTranslate(oneTransformationMatrix, args[0], args[1]);
                // total = total x one, so later commands act on points first. For example,
                // "translate 10 0 scale 2 2" maps (1,0) to (12,0).
                totalTransformationMatrix = multiplyMatrices(totalTransformationMatrix, oneTransformationMatrix);
            } else if(nextToken.equals("scale")) {
                readArgs(tokenizer, args, 2, nextToken);
                setScale(oneTransformationMatrix, args[0], args[1]);
                totalTransformationMatrix = multiplyMatrices(totalTransformationMatrix, oneTransformationMatrix);
            } else if((nextToken.equals("skew")) || (nextToken.equals("shear"))) {
                readArgs(tokenizer, args, 2, nextToken);
                setSkew(oneTransformationMatrix, args[0], args[1]);
                totalTransformationMatrix = multiplyMatrices(totalTransformationMatrix, oneTransformationMatrix);
            } else if(nextToken.equals("rotate")) {
                readArgs(tokenizer, args, 1, nextToken);
                setRotate(oneTransformationMatrix, args[0]);
                totalTransformationMatrix = multiplyMatrices(totalTransformationMatrix, oneTransformationMatrix);
            } else if(nextToken.equals("matrix")) {
                readArgs(tokenizer, args, 6, nextToken);
                oneTransformationMatrix[0][0] = args[0];
                oneTransformationMatrix[1][0] = args[1];
                oneTransformationMatrix[0][1] = args[2];
                oneTransformationMatrix[1][1] = args[3];
                oneTransformationMatrix[0][2] = args[4];
                oneTransformationMatrix[1][2] = args[5];
                totalTransformationMatrix = multiplyMatrices(totalTransformationMatrix, oneTransformationMatrix);
            } else {
                // A surplus argument is also reported here. In "translate 1 2 3", the "3" is read
                // as a command name.
                throw new AttributeException(getAttributes(),
                        "transformInstructions", 
                        Res.getCodedMessageWithArgs(31373, "layoutnode", "TransformNode.evalTransformInstructions", "Invalid command in transformInstructions attribute (\"{0}\")", new Object[] { instructions }));
            }
        }
        return totalTransformationMatrix;
    }

    /**
     * The implied third row 0 0 1 is why the translation entries add m1's own column 2. Every
     * factor is parenthesised so operators inside an argument keep their grouping. For example,
     * identity x translate gives m3[0][2] = "(1)*(tx)+(0)*(ty)+(0)". The strings grow with every
     * command.
     */
    protected String[][] multiplyMatrices(String[][] m1, String[][] m2) {
        // a11*b11 + a12*b21 , a11*b12 + a12*b22
        // a21*b11 + a22*b21 , a21*b12 + a22*b22
        
        String[][] m3 = new String[2][3];
        m3[0][0] = "(" + m1[0][0] + ")*(" + m2[0][0] + ")+" + "(" + m1[0][1] + ")*(" + m2[1][0] + ")";
        m3[0][1] = "(" + m1[0][0] + ")*(" + m2[0][1] + ")+" + "(" + m1[0][1] + ")*(" + m2[1][1] + ")";
        m3[0][2] = "(" + m1[0][0] + ")*(" + m2[0][2] + ")+" + "(" + m1[0][1] + ")*(" + m2[1][2] + ")+" + "(" + m1[0][2] + ")";
        
        m3[1][0] = "(" + m1[1][0] + ")*(" + m2[0][0] + ")+" + "(" + m1[1][1] + ")*(" + m2[1][0] + ")";
        m3[1][1] = "(" + m1[1][0] + ")*(" + m2[0][1] + ")+" + "(" + m1[1][1] + ")*(" + m2[1][1] + ")";
        m3[1][2] = "(" + m1[1][0] + ")*(" + m2[0][2] + ")+" + "(" + m1[1][1] + ")*(" + m2[1][2] + ")+" + "(" + m1[1][2] + ")";
        return m3;
    }
    
    /**
     * initialize the given transformation matrix with a translate transformation
     */
    protected void setTranslate(String[][] m, String tx, String ty) {
        m[0][0] = "1";
        m[0][1] = "0";
        m[0][2] = tx;
        
        m[1][0] = "0";
        m[1][1] = "1";
        m[1][2] = ty;
    }
    /**
     * initialize the given transformation matrix with a rotate transformation
     */
    protected void setRotate(String[][] m, String angle) {
        // The angle text goes unchanged into cos and sin. Its unit is whatever the expression
        // parser's cos expects.
        m[0][0] = "cos(" + angle + ")";
        m[0][1] = "-sin(" + angle + ")";
        m[0][2] = "0";
        
        m[1][0] = "sin(" + angle + ")";
        m[1][1] = "cos(" + angle + ")";
        m[1][2] = "0";
    }
    /**
     * initialize the given transformation matrix with a skew transformation
     */
    protected void setSkew(String[][] m, String skewx, String skewy) {
        m[0][0] = "1";
        // skewx and skewy become the matrix entries directly. They are not taken as angles.
        m[0][1] = skewx;
        m[0][2] = "0";
        
        m[1][0] = skewy;
        m[1][1] = "1";
        m[1][2] = "0";
    }
    /**
     * initialize the given transformation matrix with a scale transformation
     */
    protected void setScale(String[][] m, String sx, String sy) {
        m[0][0] = sx;
        m[0][1] = "0";
        m[0][2] = "0";
        
        m[1][0] = "0";
        m[1][1] = sy;
        m[1][2] = "0";
    }

    /**
     * Reads nArgs from the StringTokenizer and puts them in the array args. Throws an AttributeException
     * if there are not enough arguments present. This Exception reports command as the name of the command that is 
     * being processed.
     */
    protected void readArgs(StringTokenizer tk, String[] args, int nArgs, String command) throws AttributeException {
        // countTokens counts only the tokens still unread, and the check runs before anything is
        // consumed.
        if(tk.countTokens() < nArgs) {
            throw new AttributeException(getAttributes(), "transformInstructions",
            Res.getCodedMessageWithArgs(31374, "layoutnode", "TransformNode.tokenizeArgs", "not enough arguments to {0} command in transform attribute. Required are {1}", new Object[] { command, nArgs }));
        }
        for(int i=0; i < nArgs; i++) {
            args[i] = tk.nextToken();
        }
    }
    
    /**
     * A state record dealing with a &lt;transform&gt; and its numeric
     * transform expressions.
     */
    class PrePostTransformManager extends LayoutNode.StateSnapshot implements VariableResolver
    {
        /**
         * Copyright text is embedded in .class file.
         */
        public static final String copyright = "(c) Copyright Example Vendor";

        /**
         * The matrix value expressions.
         */
        // index: 0=m00, 1=m10, 2=m01, 3=m11, 4=m02, 5=m12
        String[] matrixValues = null;
        
        public PrePostTransformManager (LayoutNode node, String[][] transformMatrix)
        {
            super(node);
            if(transformMatrix != null) {
                // The order matches the AffineTransform(double[]) constructor: m00, m10, m01, m11,
                // m02, m12.
                matrixValues = new String[6];
                matrixValues[0] = transformMatrix[0][0];
                matrixValues[1] = transformMatrix[1][0];
                matrixValues[2] = transformMatrix[0][1];
                matrixValues[3] = transformMatrix[1][1];
                matrixValues[4] = transformMatrix[0][2];
                matrixValues[5] = transformMatrix[1][2];
                // Every expression is checked once here, so a bad one surfaces as an
                // AttributeException while the attribute is read.
                evaluateExpressions();
            }
        }
        
        public PrePostTransformManager forNode(LayoutNode node)
        {
            PrePostTransformManager result = cloneManager();
            // The clone is rebound to the given node. The original keeps its node.
            result.node = node;
            return result;
        }
        
        public PrePostTransformManager cloneManager()
        {
            return (PrePostTransformManager)super.cloneState();
        }
        
        /**
         * Applies the transform values to the base transform
         */
        @Override
        protected void rebuild() 
        {
            super.rebuild();
            if(matrixValues != null) {
                // preConcatenate gives M x base, so the parsed matrix acts after the base
                // transform. concatenate gives base x M, so it acts before.
                if(TransformNode.this.preConcatenate) {
                    transform.preConcatenate(buildAffineTransform());
                } else {
                    transform.concatenate(buildAffineTransform());
                }
            }
        }

        /**
         * Tokenizes a transform attribute value into 6 values.
         * 
         * @param matrixAttribute the attribute value with the matrix values
         * @param attributeName the name of the attribute
         * @return an array of 6 <code>String</code> elements, or null if there is no value
         * @throws AttributeException 
         */
        protected String[] tokenizeTransform(String matrixAttribute, String attributeName) throws AttributeException 
        {
            // This splits on whitespace only, unlike transformInstructions, and requires exactly 6
            // values.
            if(matrixAttribute == null) {
                return null; // we return null to indicate that there is no matrix to transform the child
            }
            StringTokenizer tk = new StringTokenizer(matrixAttribute);
            int wantedTokens = 6;
            
            int nTokens = tk.countTokens();
            String[] matrixValues = new String[6];
            if(nTokens != wantedTokens) {
                throw new AttributeException(TransformNode.this.getAttributes(),
                        "transform",                           
                        Res.getCodedMessageWithArgs(31375, "layoutnode", "TransformNode.PrePostTransformManager.tokenizeTransform", "Wrong number of matrix values in {0} attribute ({1}) required are 6", new Object[] { attributeName, Integer.valueOf(nTokens) }));
            }
            for(int i=0; i < nTokens; i++) {
                matrixValues[i] = tk.nextToken();
            }
            
            return matrixValues;
        }
        
        /** Obtains and returns the AffineTransform.*/
        protected AffineTransform buildAffineTransform()
        {
            // applyTransform calls this only when matrixValues is set.
            if(matrixValues == null) {
                return null;
            }
            
            double[] evaluatedValues = new double[6];
            for(int i=0; i < 6; i++) {
                // Values are evaluated on each call, so width and length are taken as they are at
                // that moment.
                evaluatedValues[i] = evaluateExpression(matrixValues[i]);
            }
            
            AffineTransform result = new AffineTransform(evaluatedValues);
            return result;
        }
        
        /**
         * Checks that each of the expressions in matrixValues can be evaluated.
         */
        protected void evaluateExpressions()
        {
            if(matrixValues == null) {
                return;
            }
            for(int i=0; i < 6; i++) {
                checkExpression(matrixValues[i]);
            }
        }

        /**
         * Evaluates the numeric expression and returns the value.
         * 
         * @param expr the (pxml) expression to evaluate
         * 
         * @return the value
         */
        protected double evaluateExpression(String expr)
        {
            double result = 0.0;
            
            try {
                result = ExpressionParser.evalNumeric(expr, TransformNode.this.getContext().getDimensionResolver(), this, TransformNode.this.functionResolver);
            } catch(ExpressionException ex) { // can't happen
                // The same strings already passed checkExpression at construction.
                throw new CantHappenException(Res.getCodedMessageWithArgs(31376, "layoutnode", "TransformNode.PrePostTransformManager.execExpression", "Internal error: {0} expression={1}", new Object[] { ex.getMessage(), expr }));
            }
            return result;
        
        }
        
        /* (non-Javadoc)
         * @see VariableResolver#getStringValue(String)
         */
        @Override
        public String getStringValue(String attributeName)
        {
            // No string variables are resolved.
            throw new CantHappenException("Huh?"); // no expressions with strings yet
        }
        /* (non-Javadoc)
         * @see VariableResolver#getNumericValue(String)
         */
        @Override
        public double getNumericValue(String attributeName)
                throws UnknownUnitException
        {
            // Recognised names are width and length of this node, and the parent's width and
            // length. parentwidth and parentlength require a parent. Any other name is looked up
            // as a unit.
            if(attributeName.equals("width"))
                return TransformNode.this.width;
            if(attributeName.equals("length"))
                return TransformNode.this.length;
            if(attributeName.equals("parentwidth"))
                return TransformNode.this.getParent().width;
            if(attributeName.equals("parentlength"))
                return TransformNode.this.getParent().length;
            return TransformNode.this.getContext().getDimensionResolver().unitToPoints(attributeName);
        }


        /**
         * Checks the correctness of expression.
         * 
         * @param expression the expression to check
         * @throws AttributeException 
         */
        @SneakyThrows
        protected void checkExpression(String expression) 
        {
            try {
                ExpressionParser.evalNumeric(expression, TransformNode.this.getContext().getDimensionResolver(), this, TransformNode.this.functionResolver);
            } catch (ExpressionException e) {
                throw new AttributeException(TransformNode.this.getAttributes(), "transform", e.getMessage(), e);
            }
        }

        /**
         * @return a clone of this PrePostTransformManager
         */
        @Override
        public LayoutNode.StateSnapshot cloneState() {
            // Every copy variant returns a clone. The ...For(node) variants also rebind the clone
            // to the given node.
            return cloneManager();
        }
        /**
         * @return a clone of this PrePostTransformManager
         */
        @Override
        public LayoutNode.StateSnapshot copyWithNode(LayoutNode node) {
            return forNode(node);
        }
        /**
         * @return a clone of this PrePostTransformManager
         */
        @Override
        public LayoutNode.StateSnapshotProvider copyState() {
            return cloneManager();
        }
        /**
         * @return a clone of this PrePostTransformManager
         */
        @Override
        public LayoutNode.StateSnapshotProvider copyFor(LayoutNode node) {
            return forNode(node);
        }
        /**
         * @return a clone of this PrePostTransformManager
         * @see java.lang.Object#clone()
         */
        @Override
        public Object clone() {
            return cloneManager();
        }
    }

}
