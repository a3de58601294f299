// Stand-in for IBM ILOG OPL's IloOplModel, written from this project's calls only.
package ilog.opl;

import ilog.concert.IloException;
import ilog.cp.IloCP;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a small part of OPL: statements end in ";" and "//" starts a comment. The model holds
 * "using CP;", "int NAME = ...;" (the value comes from the data), "dvar int NAME in LO..HI;",
 * "maximize EXPR;" or "minimize EXPR;" and "subject to { EXPR OP EXPR; ... }" with OP one of
 * {@code <= >= == != < >}. EXPR has integers, names, + - * /, unary minus and parentheses. The data
 * holds "NAME = INTEGER;" statements. Anything else is an IloException.
 */
public class IloOplModel {

    IloOplModel(IloOplModelSource source, IloCP cp) {
        _source = source;
        _cp = cp;
    }

    public void addDataSource(IloOplDataSource dataSource) {
        _dataSources.add(dataSource);
    }

    /** Reads the data and the model and hands the variables, constraints and objective to the IloCP. */
    public void generate() {
        // Data is read only as NAME = integer statements, with an optional minus. OPL .dat files
        // can also hold floats, strings, arrays, sets and tuples; here those end in an
        // IloException.
        for (IloOplDataSource data : _dataSources) {
            read(data._text, data._name);
            while (_pos < _tokens.size()) {
                final String name = next();
                expect("=");
                final boolean negative = accept("-");
                final long value = number(next());
                _data.put(name, negative ? -value : value);
                expect(";");
            }
        }
        read(_source._text, _source._name);
        while (_pos < _tokens.size()) {
            statement();
        }
    }

    /** Writes "// solution with objective V", then "NAME = VALUE;" for each dvar. */
    public void printSolution(OutputStream out) throws IOException {
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write("// solution with objective " + (long) _cp.getObjValue() + "\n");
        for (Map.Entry<String, Integer> dvar : _dvars.entrySet()) {
            writer.write(dvar.getKey() + " = " + _cp.getValue(dvar.getValue()) + ";\n");
        }
        writer.flush();
    }

    /**
     * In this stub end() frees nothing, whereas OPL's end() releases the model's native resources.
     */
    public void end() {
    }

    private void statement() {
        final String word = next();
        if (word.equals("using")) {
            expect("CP");
        } else if (word.equals("int")) {
            final String name = next();
            expect("=");
            expect("...");
            if (!_data.containsKey(name)) {
                throw new IloException("No data for '" + name + "' in " + _name);
            }
            _ints.put(name, _data.get(name));
        } else if (word.equals("dvar")) {
            expect("int");
            final String name = next();
            expect("in");
            final long lo = constant();
            expect("..");
            _dvars.put(name, _cp.addVariable(lo, constant()));
        } else if (word.equals("maximize") || word.equals("minimize")) {
            _cp.setObjective(sum(), word.equals("maximize"));
        } else if (word.equals("subject")) {
            expect("to");
            expect("{");
            while (!accept("}")) {
                _used = 0;
                final IloCP.Expr left = sum();
                final String op = next();
                final IloCP.Expr right = sum();
                final IloCP.Expr constraint = switch (op) {
                    case "<=" -> v -> left.eval(v) <= right.eval(v) ? 1 : 0;
                    case ">=" -> v -> left.eval(v) >= right.eval(v) ? 1 : 0;
                    case "==" -> v -> left.eval(v) == right.eval(v) ? 1 : 0;
                    case "!=" -> v -> left.eval(v) != right.eval(v) ? 1 : 0;
                    case "<" -> v -> left.eval(v) < right.eval(v) ? 1 : 0;
                    case ">" -> v -> left.eval(v) > right.eval(v) ? 1 : 0;
                    default -> throw cannotRead(op);
                };
                _cp.addConstraint(constraint, _used);
                expect(";");
            }
            accept(";");
            return;
        } else {
            throw cannotRead(word);
        }
        expect(";");
    }

    /** An expression that uses no dvar, evaluated now. */
    private long constant() {
        _used = 0;
        final IloCP.Expr expr = sum();
        if (_used > 0) {
            throw new IloException("A range uses a dvar in " + _name);
        }
        return expr.eval(null);
    }

    private IloCP.Expr sum() {
        IloCP.Expr expr = product();
        while (true) {
            final IloCP.Expr left = expr;
            if (accept("+")) {
                final IloCP.Expr right = product();
                expr = v -> left.eval(v) + right.eval(v);
            } else if (accept("-")) {
                final IloCP.Expr right = product();
                expr = v -> left.eval(v) - right.eval(v);
            } else {
                return expr;
            }
        }
    }

    private IloCP.Expr product() {
        IloCP.Expr expr = unary();
        while (true) {
            final IloCP.Expr left = expr;
            if (accept("*")) {
                final IloCP.Expr right = unary();
                expr = v -> left.eval(v) * right.eval(v);
            } else if (accept("/")) {
                final IloCP.Expr right = unary();
                expr = v -> left.eval(v) / right.eval(v);
            } else {
                return expr;
            }
        }
    }

    private IloCP.Expr unary() {
        if (accept("-")) {
            final IloCP.Expr operand = unary();
            return v -> -operand.eval(v);
        }
        if (accept("(")) {
            final IloCP.Expr inner = sum();
            expect(")");
            return inner;
        }
        final String token = next();
        if (_ints.containsKey(token)) {
            final long value = _ints.get(token);
            return v -> value;
        }
        if (_dvars.containsKey(token)) {
            final int index = _dvars.get(token);
            _used = Math.max(_used, index + 1);
            return v -> v[index];
        }
        final long value = number(token);
        return v -> value;
    }

    private long number(String token) {
        if (!token.matches("\\d+")) {
            throw cannotRead(token);
        }
        return Long.parseLong(token);
    }

    private void read(String text, String name) {
        _tokens.clear();
        _pos = 0;
        _name = name;
        final Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                _tokens.add(matcher.group(1));
            }
        }
    }

    private String next() {
        return _pos < _tokens.size() ? _tokens.get(_pos++) : "end of text";
    }

    private boolean accept(String token) {
        if (_pos < _tokens.size() && _tokens.get(_pos).equals(token)) {
            _pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        final String found = next();
        if (!found.equals(token)) {
            throw cannotRead(found);
        }
    }

    private IloException cannotRead(String token) {
        return new IloException("Cannot read '" + token + "' in " + _name);
    }

    private static final Pattern TOKEN = Pattern.compile("//[^\\n]*|(\\.\\.\\.|\\.\\.|[<>=!]=|\\w+|\\S)");

    private final IloOplModelSource _source;
    private final IloCP _cp;
    private final List<IloOplDataSource> _dataSources = new ArrayList<>();
    private final Map<String, Long> _data = new HashMap<>();
    private final Map<String, Long> _ints = new HashMap<>();
    private final Map<String, Integer> _dvars = new LinkedHashMap<>();
    private final List<String> _tokens = new ArrayList<>();
    private int _pos;
    private String _name;
    private int _used;
}
