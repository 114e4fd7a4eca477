/*
 * Translates a mapping script, which is Java-like text with $variable and $variable/xpath
 * references, appendChild calls and for (Type var : expr) loops, into the body of a Java class
 * extending ProcedureMapping, and then compiles it with Janino. translateStatement scans the
 * script one character at a time and copies untouched text into a CodeBuilder. It rewrites
 * variable references into asNodeSet, selectL and selectR calls, and it records each distinct
 * normalized XPath in pathVars under a generated field name. buildClassHeader then writes the
 * variable fields and setup methods and opens execute(), and the translated body plus a closing
 * brace complete the class. Scanner state lives in fields shared across recursive calls, so
 * translation must precede buildClassHeader, and pathVars and the iterator counter keep growing if
 * one instance translates twice.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageTypeProperties;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.CDATA;
import emds.mapping.ClassTextBuilder;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.Base64Binary;
import emds.util.CharacterClass;
import emds.util.LocalizedStringRepository;
import emds.util.type.ArgumentTypes;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.SimpleTypes;
import emds.util.xpath.MyJaxenHandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.codehaus.janino.ClassBodyEvaluator;
import org.jaxen.BaseXPath;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathSyntaxException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ScriptCompiler extends ClassTextBuilder  {
	private static Logger logger = Logger.getLogger("emds.runtime.mapping.compile");
	
	/**
	 * Generated classes go into this package, named by makeClassName(scriptName) in validate.
	 */
	private static final String packagename = "emds.mapping.proc.generated";
	
	/**
	 * The canonical names of these classes are handed to Janino as default imports ahead of the
	 * script's own imports. This lets both generated code and script text use simple names such as
	 * Message, Iterator or BaseXPath.
	 */
	public static final Class<?> defaultImports[] = new Class<?>[] { 
		Message.class, MessageList.class, NodeSet.class, Node.class, Element.class,  
		Document.class, XPath.class, BaseXPath.class, Exception.class, EpiBaseException.class, ConfigurationException.class, 
		Iterator.class, XMLGregorianCalendar.class, BigDecimal.class, BigInteger.class, Base64Binary.class, CDATA.class,
		RootElementDef.class, MessageTypeProperties.class, SimpleTypes.class, VariableContainer.class  };
	
	private static CharacterClass javaNameChars;
	
	static {
		// These are the characters accepted when reading a for-loop type and variable name:
		// letters, digits, underscore and dot. A qualified type like java.util.Date is therefore
		// read as one name.
		javaNameChars = new CharacterClass("_."); 
		javaNameChars.addRange('a', 'z');
		javaNameChars.addRange('A', 'Z');
		javaNameChars.addRange('0', '9');
	}
	
	private String scenarioId;
	private String scriptName;
	private String[] imports;
	private String scriptText;
	private BasicNamespaceContext namespaceContext;
	private List<Parameter> variables;
	/**
	 * Maps each variable name to its Parameter for MyJaxenHandler; on duplicate names the later
	 * entry wins here while the list keeps both.
	 */
	private Map<String,Parameter> varMap;
	private Reference<JarFile> archiveReference;
	/**
	 * Maps normalized XPath text to its generated field name. It is filled during translation and
	 * read by buildClassHeader to declare and initialize the fields.
	 */
	private Map<String,String> pathVars;
	/**
	 * Incremented once per recognised enhanced for loop, so the iterators are named _it1, _it2 and
	 * so on, each unique within the class.
	 */
	private int iteratorCnt;
	/**
	 * These hold the pieces of a for (Type var : ...) header between recognising the colon and
	 * reaching the end of the collection expression.
	 */
	private String forLoopTypename, forLoopVarname, forIteratorname;
	/**
	 * This is the value of parenDepth just after the for loop's opening parenthesis. The header
	 * ends when a $ reference or a ')' is met at this same depth, so nested calls inside the
	 * header are not mistaken for its end.
	 */
	private int forParenDepth;
	private boolean inForHeader;
	private int parenDepth;
	private int braceDepth;
	
	private static CharacterClass space;
	
	static {
		// This is the whitespace set normalizePathText uses to drop a line break together with the
		// indentation after it.
		space = new CharacterClass(" \t\r\n");
	}
	
	
	public ScriptCompiler (MappingScript script) {
		this(script.getProcessScenarioID(), script.getName(),script.getImports(), script.getScriptText(), 
				script.getNamespaceContext(), script.getProperties(), script.getJARFileRef());
	}
	
	public ScriptCompiler(String scenarioId, String scriptName,String[] imports, String scriptText, BasicNamespaceContext namespaceContext, 
			List<Parameter> variables, Reference<JarFile> archiveReference) {
		super();
		this.scenarioId = scenarioId;
		this.scriptName = scriptName;
		this.imports = imports;
		this.scriptText = scriptText;
		this.namespaceContext = namespaceContext;
		setVariables(variables);
		this.archiveReference = archiveReference;
		pathVars = new HashMap<String,String>();
		this.classBody = new StringBuilder(2000);
	}
			
	
	/**
	 * A null list fails in the loop with a NullPointerException before any field is changed.
	 */
	public void setVariables(List<Parameter> variables) {
		varMap = new HashMap<String,Parameter>();
		for (Parameter var : variables)
			varMap.put (var.getName(), var);

		this.variables = variables;
	}
	
	
	/**
	 * Translates the whole script text into the given code builder.
	 */
	public void translateToJava (CodeBuilder procedureBuilder) throws SyntaxException {
		final SourcePos pos;
		
		pos = new SourcePos(scriptText, scriptName, 1);
		
		translateStatement (pos, false, procedureBuilder);
	}
	
	
	/**
	 * Common translation method used both to translate the whole script as well
	 * as the body of a <code>for</code> loop. 
	 * <p>In "normal" mode <code>inForBody</code> is false and this method 
	 * will translate the whole script. If a <code><for></code> loop is
	 * detected during translation, this method will recursively call itself
	 * with <code>inForBody</code> set to <code>true</code> until the matching
	 * block end (<code>}</code>) or single-statement end (;) is reached.
	 * </p>  
	 */
	public SourcePos translateStatement (SourcePos pos, boolean inForBody, CodeBuilder procedureBuilder) throws SyntaxException {
		// last marks the start of script text not yet copied. Each branch that rewrites something
		// first flushes last.until(pos) and then moves last past what it replaced. blockBraceDepth
		// is the brace depth at entry; in a for body, a ';' or '}' that brings the depth back to
		// it ends the body.
		SourcePos last = pos.copy();
		int blockBraceDepth = braceDepth;
		boolean finished = false;
		
		pos.skipSpace();
		// assign("variable", pattern);
		
		boolean inXPathAssignment = false;
		boolean isLValue = false;
		while (!pos.atEnd() && !finished) {
			if (pos.at('$')) {
				procedureBuilder.append (last.until (pos));
				procedureBuilder.assignSourcePos(pos);
				SourcePos xpos = pos.copy();
				pos.readChar();
				String name = pos.expectName();
				int xPathLen = 0;
				
				// With a single slash, the slash is skipped and the path is relative to the
				// variable. A leading // is kept, so the path stays a descendant search.
				if (pos.at('/')) {
					if (!pos.at("//"))
						pos.readChar();		// skip one slash
					
					xpos = pos.copy();

					xPathLen = parseXPath(pos);
				}				
				// last is set before any '=' so that for a comparison like $x == y the full ==
				// text is still copied later.
				last = pos.copy();

				if (pos.at('=')) {
					pos.readChar();
					
					// For a single '=' the reference is an assignment target, and "$m/a = expr;"
					// becomes assign(selectL(m,_XPATH1), expr); the right side is copied from here
					// and closed by the ';' branch.
					if (!pos.at('=')) {
						last = pos.copy();
						inXPathAssignment = true;
						isLValue = true;
						procedureBuilder.append("assign(");
					} else
						isLValue = false;
					pos.skipSpace();
				} else
					isLValue = false;
					
				// Here a $ reference is the collection of an enhanced for header, so the header is
				// rewritten into a classic for loop driven by an iterator.
				if (inForHeader  && forParenDepth == parenDepth) {
					procedureBuilder.append("Iterator ");
					procedureBuilder.append(forIteratorname);
					procedureBuilder.append(" = ");
				}
				
				if (xPathLen > 0) {
					procedureBuilder.append("select");
					procedureBuilder.append(isLValue ? 'L' : 'R');
					procedureBuilder.append('(');
					procedureBuilder.append(name);
					procedureBuilder.append(',');
					String normalized = normalizePathText(xpos, xPathLen);
					procedureBuilder.append (lookupXPathVarName(normalized));
					procedureBuilder.append(')');
				} else {			
					// Without a path, the variable itself is wrapped, for example $x read becomes
					// asNodeSet(x, false).
					procedureBuilder.append("asNodeSet(");
					procedureBuilder.append(name);
					procedureBuilder.append(", ");
					procedureBuilder.append(isLValue ? "true" : "false");
					procedureBuilder.append(')');
				}
				
				if (inForHeader && forParenDepth == parenDepth) {
					procedureBuilder.append(".iterator(); ");
					procedureBuilder.append(forIteratorname);
					procedureBuilder.append(".hasNext(); ");					
					procedureBuilder.append(") { ");
					procedureBuilder.append(forLoopTypename);
					procedureBuilder.append(' ');
					procedureBuilder.append(forLoopVarname);
					procedureBuilder.append(" = (");
					procedureBuilder.append(forLoopTypename);
					procedureBuilder.append(')');
					procedureBuilder.append(forIteratorname);
					procedureBuilder.append(".next();");
					
					// The collection must be the whole header expression, so the closing
					// parenthesis is required right after the reference.
					pos.expectChar(')', "expected ) to close for loop header");
					parenDepth--;
					procedureBuilder.assignSourcePos(pos);
					
					inForHeader = false;
					
					// The loop body is translated recursively. That call appends the '}' closing
					// the block opened after next(), and it returns where scanning resumes.
					pos = translateStatement (pos, true, procedureBuilder);
					last = pos.copy();
				}
				
				if (isLValue)
					procedureBuilder.append(',');
				
				procedureBuilder.assignSourcePos(pos);
			} else if (pos.readKeyword("appendChild")) {
				pos.expectChar('(', "expected parameters for function appendChild");
				pos.skipSpace();
				parenDepth++;
				
				// The argument is rewritten only when it starts with a $ reference; other text
				// stays in the uncopied range and is copied as it stands.
				if (pos.at('$')) {
					procedureBuilder.append (last.until (pos));
					procedureBuilder.assignSourcePos(pos);

					SourcePos xpos = pos.copy();
					pos.readChar();
					String name = pos.expectName();
					
					int xPathLen = 0;
					
					if (pos.at('/')) {
						if (!pos.at("//"))
							pos.readChar();		// skip one slash

						 xpos = pos.copy();
	
						xPathLen = parseXPath(pos);
					}
					last = pos.copy();

					// When the path is the sole argument, it is split into a parent and a new
					// child step. For appendChild($out/order/ns:item), parentPath is order and
					// childStep is ns:item, with ns resolved through namespaceContext, and the
					// call becomes appendChild(selectL(out,_XPATH1),"<uri of ns>","ns:item").
					if (pos.at(')')) {
						if (xPathLen == 0)
							throw new SyntaxException (LocalizedStringRepository.get("exception.function_appendchild_expects_three_parameters"), pos.getLineNr(), pos.getColumn() + 1, scriptName);
							
						String parentPath ;
						String childStep ;
						
						String normalized = normalizePathText(xpos, xPathLen);

						int slashIdx = normalized.lastIndexOf('/');
						// A single step such as $out/item has no parent path, so the variable
						// itself is the parent: asNodeSet(out, true),null,"item".
						if (slashIdx < 0) {
							parentPath = null;
							childStep = normalized;
						} else {
							parentPath = normalized.substring(0, slashIdx).trim();
							childStep = normalized.substring(slashIdx+1).trim();
						}
						if (childStep.startsWith("child::"))
							childStep = childStep.substring(7);
						String namespaceUri = null;
						int colonIdx = childStep.indexOf(':');
						if (colonIdx > 0) {
							String prefix = childStep.substring(0, colonIdx);
							namespaceUri = namespaceContext.getNamespaceURI(prefix);
						}
						if (parentPath == null) {
							procedureBuilder.append("asNodeSet(");
							procedureBuilder.append(name);
							procedureBuilder.append(", true)");
						} else {
							procedureBuilder.append("selectL(");
							procedureBuilder.append(name);
							procedureBuilder.append(',');
							procedureBuilder.append (lookupXPathVarName(parentPath));
							procedureBuilder.append(')');
						}
						procedureBuilder.append(',');
						procedureBuilder.append(makeStringLiteral(namespaceUri));
						procedureBuilder.append(',');
						procedureBuilder.append(makeStringLiteral(childStep));
					} else if (xPathLen > 0) {
						procedureBuilder.append("selectL(");
						procedureBuilder.append(name);
						procedureBuilder.append(',');
						String normalized = normalizePathText(xpos, xPathLen);
						procedureBuilder.append (lookupXPathVarName(normalized));
						procedureBuilder.append(')');
					} else {			
						procedureBuilder.append("asNodeSet(");
						procedureBuilder.append(name);
						procedureBuilder.append(", true)");
					}
					
					procedureBuilder.assignSourcePos(pos);
				}
			} else if (pos.readKeyword("for")) {
				pos.expectChar ('(', "expected for loop");
				pos.skipSpace();
				parenDepth++;

				// The header is read on a copy, so for an ordinary loop such as for (int i=0; ...)
				// nothing is consumed beyond the parenthesis and the text is copied unchanged.
				SourcePos pos2 = pos.copy();
				String typename = pos2.readName(this.javaNameChars);
				if (typename != null) {
					String loopvar = pos2.readName(this.javaNameChars);
					if (loopvar != null && pos2.readConstCharToken(':')) {
						// This flushes the text up to just after the opening parenthesis, so the
						// output keeps "for (" and drops "Type var :".
						procedureBuilder.append(last.until(pos));
						procedureBuilder.assignSourcePos(pos);
						last = pos2.copy();
						pos = pos2;
						forLoopTypename = typename;
						forLoopVarname = loopvar;
						forIteratorname = "_it" + ++iteratorCnt;
						inForHeader = true;
						forParenDepth = parenDepth;
					}
				}
			} else if (pos.at('\'')) {
				// Literals are skipped as a whole, so a $, ';' or brace inside quotes is neither
				// translated nor counted, and stays in the copied text.
				pos.expectCharacterLiteral();
			} else if (pos.at('"')) {
				pos.expectStringLiteral();
			} else if (pos.at("//")) {
				// Line comments are dropped, since last moves past the comment text, but the
				// newline is kept so that line counts stay aligned.
				procedureBuilder.append (last.until(pos));
				procedureBuilder.assignSourcePos(pos);
				pos.readUntil('\n');
				last = pos.copy();
				if (!pos.atEnd()) {
					pos.readChar();
					pos.skipSpace();
				}
			} else if (pos.at("/*")) {
				// Block comments are copied as they are, because last is set before the comment;
				// their contents are not scanned.
				procedureBuilder.append (last.until(pos));
				procedureBuilder.assignSourcePos(pos);
				last = pos.copy();
				pos.readUntil("*/");
				pos.skip(2);
				pos.skipSpace();
			} else if (pos.at('\n')) {
				// Each newline gives the builder the current script position, which keeps
				// generated lines tied to script lines.
				procedureBuilder.append (last.until(pos));
				procedureBuilder.assignSourcePos(pos);
				last = pos.copy();
				pos.readChar();
				pos.skipSpace();
			} else if (pos.at(')')) {
				// The collection was a plain Java expression, for example for (Object o : list)
				// becomes a loop with Iterator _it1 = list.iterator(). The ')' itself is not
				// copied, since writeSimpleForLoop supplies ") { ".
				if (inForHeader  && forParenDepth == parenDepth) {
					String expression = last.until (pos);
					writeSimpleForLoop(procedureBuilder, expression);
					
					pos.readChar();
					procedureBuilder.assignSourcePos(pos);
					
					inForHeader = false;
					
					pos = translateStatement (pos, true, procedureBuilder);
					last = pos.copy();
				} else {
					pos.readChar();
				}
				
				parenDepth--;
				pos.skipSpace();
			} else if (pos.at (';')) {
				// This closes the assign( call opened for an XPath assignment by appending the
				// right-hand side and ')' before the ';'.
				if (inXPathAssignment) {
					procedureBuilder.append (last.until(pos));
					procedureBuilder.append(')');
					inXPathAssignment = false;
					procedureBuilder.assignSourcePos(pos);
					last = pos.copy();
				}
				
				pos.readChar();
				
				// A ';' at the body's own depth ends a single-statement for body, so the generated
				// block is closed with '}'.
				if (inForBody && blockBraceDepth == braceDepth) {
					procedureBuilder.append (last.until (pos));
					procedureBuilder.assignSourcePos(pos);
					last = pos.copy();
					procedureBuilder.append('}');
					finished = true;
				}
					
				pos.skipSpace();
			} else if (pos.at('}')) {
				pos.readChar();
				braceDepth--;
				// This is the '}' that matches a braced for body, so a second '}' is appended to
				// close the block opened after next().
				if (inForBody && blockBraceDepth == braceDepth) {
					procedureBuilder.append (last.until(pos));
					procedureBuilder.assignSourcePos(pos);
					last = pos.copy();
					procedureBuilder.append('}');
					finished = true;
				}
					
				pos.skipSpace();
			} else {
				char c = pos.readChar();
				
				// Parentheses and braces are counted here. Their closing counterparts are handled
				// in the ')' and '}' branches.
				if (c == '(')
					parenDepth++;
				else if (c == '{')
					braceDepth++;
				
				pos.skipSpace();
			}
		}
		// Whatever text is still pending is flushed, both at script end and when a for body has
		// finished.
		procedureBuilder.append (last.until(pos));
		procedureBuilder.assignSourcePos(pos);
		return pos;
	}
	
	
	/**
	 * Writes the header and loop-variable line of the iterator loop; for example "Iterator _it2 =
	 * expr.iterator(); _it2.hasNext(); ) { T v = (T)_it2.next();".
	 */
	private void writeSimpleForLoop (CodeBuilder procedureBuilder, String expression) throws SyntaxException {						
		procedureBuilder.append("Iterator ");
		procedureBuilder.append(forIteratorname);
		procedureBuilder.append(" = ");
		procedureBuilder.append(expression);
		procedureBuilder.append(".iterator(); ");
		procedureBuilder.append(forIteratorname);
		procedureBuilder.append(".hasNext(); ");					
		procedureBuilder.append(") { ");
		procedureBuilder.append(forLoopTypename);
		procedureBuilder.append(' ');
		procedureBuilder.append(forLoopVarname);
		procedureBuilder.append(" = (");
		procedureBuilder.append(forLoopTypename);
		procedureBuilder.append(')');
		procedureBuilder.append(forIteratorname);
		procedureBuilder.append(".next();");
	}
	
	/**
	 * Returns how many characters the path takes and advances pos past them. It reports syntax
	 * errors at the script's line, with the column offset by the error's position inside the path.
	 */
	private int parseXPath(SourcePos pos) throws SyntaxException {
		String xpathStart = pos.getRest();
		final int currentLine = pos.getLineNr();
		final int currentColumn = pos.getColumn();
		
		try {
			org.jaxen.saxpath.XPathReader reader;
			reader = org.jaxen.saxpath.helpers.XPathReaderFactory.createReader();
			MyJaxenHandler handler =  new MyJaxenHandler (namespaceContext, varMap);
			reader.setXPathHandler(handler);
			int xpathLen = handler.pathLength(xpathStart);
			handler.startXPath();
			// Parses a single path expression only. xpathLen is the number of characters it takes,
			// and scanning of the script resumes right after the path.
			reader.parse(xpathStart.substring(0, xpathLen));
			handler.endXPath();
			pos.skip(xpathLen);
			return xpathLen;
		} catch (XPathSyntaxException e) {
			int xpathcolumn = e.getPosition();
			throw new SyntaxException (e.getMessage(), currentLine, currentColumn + xpathcolumn, scriptName);
		} catch (SAXPathException e) {
			throw new SyntaxException (LocalizedStringRepository.get("exception.xpath_exception"), null, currentLine, e);
		}
	}
		
	/**
	 * Identical path text always maps to the same field. Names follow insertion count, so the
	 * first path is _XPATH1, and this holds because entries are never removed.
	 */
	private String lookupXPathVarName (String normalized) throws SyntaxException {
		String varName = pathVars.get(normalized);
		if (varName == null) {
			varName = "_XPATH" + (pathVars.size() + 1);
			
			pathVars.put(normalized, varName);
		}
		return varName;			
	}
	
	/**
	 * The scan is limited to the path's characters. Each line break and the whitespace after it
	 * are removed, so a path written as a/ then newline and indented b becomes a/b, the key used
	 * for field sharing.
	 */
	private String normalizePathText(SourcePos xpos, int xPathLen) throws SyntaxException {
		xpos.setRestLen(xPathLen);
		xpos.skipSpace();
		StringBuilder builder = new StringBuilder(xPathLen);
		while (!xpos.atEnd()) {
			if (xpos.at('\r') || xpos.at('\n'))
				while (xpos.at (space))
					xpos.readChar();
			else {
				char c = xpos.readChar();
				builder.append(c);
			}
		}
		return builder.toString().trim();
	}
		
	private String[] getImports() {
		// The default imports come first, followed by the script's own import strings in their
		// given order.
		String[] result = new String[defaultImports.length + imports.length];
		
		for (int idx=0; idx < defaultImports.length; idx++) {
			result[idx] = defaultImports[idx].getCanonicalName();
		}
		
		for (int idx=0; idx < imports.length; idx++) {
			result[defaultImports.length + idx] =  imports[idx];
		}
		
		return result;
	}

	private String makeStringLiteral (String value) {
		// A null value yields the Java literal null. Backslashes and double quotes are escaped, so
		// ab"c becomes "ab\"c".
		if (value == null)
			return "null";
		else {
			StringBuilder result = new StringBuilder();
			result.append ('"');
			result.append(value.replace("\\", "\\\\").replace("\"", "\\\""));
			result.append ('"');
			return result.toString();
		}
	}
	
	
	/**
	 * Writes everything before the translated statements and ends by opening execute(). The caller
	 * must append the body and the closing brace. pathVars must already be filled, since its
	 * fields are declared and initialized here.
	 */
	private void buildClassHeader () {
		List<Parameter> outputMessageVars = new LinkedList<Parameter>();
		List<Parameter> simpleVars = new LinkedList<Parameter>();
		
		for (Parameter varDef : variables) {
			writeVarDecl (varDef);
			
			if (varDef.getType() == ArgumentTypes.MESSAGE) {
				UsagePattern usage = varDef.getUsagePattern();
				if (usage == UsagePattern.OUTPUT || usage == UsagePattern.IN_OUT)
					outputMessageVars.add(varDef);
			} else
				simpleVars.add(varDef);
		}
		
		String xpathType = XPath.class.getSimpleName();
		
		for (Entry<String,String> entry : pathVars.entrySet()) {
			classBody.append ("private ");
			classBody.append(xpathType);
			classBody.append(' ');
			classBody.append(entry.getValue());
			classBody.append(";");
			addNewline();
		}
		
		addNewline();
		
		classBody.append("protected void initializeVariables () throws Exception {");
		addNewline();
		classBody.append ("Object varValue;");
		addNewline();
		
		for (Parameter varDef : variables) {
			UsagePattern usage = varDef.getUsagePattern();
			// INPUT and IN_OUT variables are read from the container; all other variables get
			// their default value.
			if (usage == UsagePattern.INPUT || usage == UsagePattern.IN_OUT) {
				classBody.append ("varValue = super.getValue(\"");
				String varName = varDef.getName();
				classBody.append (varName);
				classBody.append ("\");");
				addNewline();
				
				writeVarInit(varDef);
			} else
				writeVarInitDefault (varDef);
		}
		
		for (Entry<String,String> entry : pathVars.entrySet()) {
			classBody.append("this.");
			classBody.append(entry.getValue());
			// Each XPath field is compiled once at initialization from its normalized text against
			// the DOM navigator. The text is escaped into a Java string literal first.
			classBody.append(" = new BaseXPath(");
			classBody.append(makeStringLiteral(entry.getKey()));
			classBody.append(", org.jaxen.dom.DocumentNavigator.getInstance());");
			addNewline();
		}
		
		classBody.append("}");
		addNewline();
		
		addNewline();
		
		classBody.append ("public Message initOutputMessageVar (String varname, ");
		classBody.append (MessageTypeProperties.class.getSimpleName());
		classBody.append(" msgProps) throws EpiBaseException {");
		addNewline();
		classBody.append("  Message msg = createOutputMessage (varname, msgProps);");
		addNewline();
		// Only OUTPUT and IN_OUT message variables are tied to the new message, so a later read of
		// that variable sees it.
		for (Parameter varDef : outputMessageVars) {
			String varName = varDef.getName();
			classBody.append("  if (varname.equals(\"");
			classBody.append(varName);
			classBody.append("\")) { this.");
			classBody.append(varName);
			classBody.append(" = msg; }");
			addNewline();
		}
		classBody.append("  return msg;");
		addNewline();
		classBody.append("}");
		addNewline();
		addNewline();

		// getValue is overridden only when some variable is not a message, so that those values
		// come from the fields before falling back to the container.
		if (!simpleVars.isEmpty()) {
			classBody.append ("protected Object getValue (String varname) {");
			addNewline();
			for (Parameter var : simpleVars)
				writeVariableCheck(var);
			
			classBody.append("return super.getValue (varname);");
			addNewline();
			
			classBody.append("}");
			addNewline();
			addNewline();
		}
		
		classBody.append("protected void initializeResult (VariableContainer varValues) {");
		addNewline();

		for (Parameter varDef : variables) {			
			UsagePattern usage = varDef.getUsagePattern();
			if (usage != UsagePattern.OUTPUT && usage != UsagePattern.IN_OUT)
				continue;
			
			String varName = varDef.getName();
			BaseType varType = varDef.getType();
			
			// For a required variable of non-primitive type, a null field is not written back.
			// Optional variables are written back even when null.
			if (varDef.isRequired()) {
				@SuppressWarnings("rawtypes")
				Class prTypeClass = varType.getJavaClass(false);
				if (!prTypeClass.isPrimitive()) {
					classBody.append ("if (this.");
					classBody.append(varName);
					classBody.append(" != null)");
					addNewline();
				}
			}
			
			classBody.append ("varValues.setVariable(\"");
			classBody.append(varName);
			classBody.append("\", this.");
			classBody.append(varName);
			classBody.append(");");
			addNewline();
		}
		
		classBody.append("}");
		addNewline();
		addNewline();
		
		// Resets every variable to its default, whatever its usage pattern.
		classBody.append("protected void clearVariables () {");
		addNewline();
		for (Parameter varDef : variables) 
			writeVarInitDefault (varDef);

		classBody.append("}");
		addNewline();
		addNewline();
		
		classBody.append("public void execute () throws Exception {");
		addNewline();
	}
	
	
	/**
	 * Returns the generated class's line count, as header lines plus body lines. classBody is
	 * cleared first, so repeated calls don't accumulate text.
	 */
	public int translateToJava() throws SyntaxException {
		CodeBuilder codeBuilder = new CodeBuilder();
		
		translateToJava(codeBuilder);
		
		classBody.setLength(0);
		buildClassHeader();
		
		// headSize counts the header lines that precede the translated body; it is later used to
		// relate generated lines to script lines.
		int headSize = getCurrentLineNr() - 1;
	
		String javaBody = codeBuilder.getJavaBody();
		int bodySize = codeBuilder.getLineCount();
		
		classBody.append (javaBody);
		
		classBody.append("}");
		addNewline();
		
		return headSize + bodySize;
	}
	
	public String getClassBody () {
		return classBody.toString();
	}
	
	
	public ClassBodyEvaluator validate() throws EpiBaseException {
		final String className = makeClassName(scriptName);
		
		logger.info("Precompile script:" + scriptName);
		
		CodeBuilder codeBuilder = new CodeBuilder();
		
		translateToJava(codeBuilder);
		
		classBody.setLength(0);
		buildClassHeader();
		
		int headSize = getCurrentLineNr() - 1;
	
		String javaBody = codeBuilder.getJavaBody();
		
		classBody.append (javaBody);
		
		classBody.append("}");
		addNewline();
		
		logger.info("Compile script:" + scriptName);
		
		String javaText = classBody.toString();
		logger.fine (javaText);
		
		ClassLoader classLoader = ProcedureMapping.class.getClassLoader();
		
		ArchiveService archiveService = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
		// The class loader comes from the scenario's JAR archive, so the script's imports can
		// resolve classes packaged there.
		classLoader = archiveService.getClassLoaderFromJar (scenarioId, archiveReference);
		
		ClassBodyEvaluator be = new ClassBodyEvaluator ();
		be.setExtendedType(ProcedureMapping.class);
		be.setClassName(packagename + "." + className);
		be.setDefaultImports(getImports());
		be.setParentClassLoader(classLoader);
		try {
			be.cook(javaText);
			
			return be;
		} catch (Throwable compileException) {
			throw new ConfigurationException (codeBuilder.correctPosition(compileException, headSize));
		}

	}
	
	public ProcedureBuilder compile() throws EpiBaseException {		
		// The compiled class is wrapped together with the scenario, script name, namespace context
		// and variables.
		ClassBodyEvaluator be = validate();
		
		return new ProcedureBuilder (scenarioId, scriptName, be.getClazz(), namespaceContext, variables);
	}
	
	
}
