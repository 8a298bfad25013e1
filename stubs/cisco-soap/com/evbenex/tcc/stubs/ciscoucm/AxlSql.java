// Part of the stand-in for the UCM's AXL service (UcmSoapStandIn): runs the SQL of executeSQLQuery requests over
// the UCM tables built from the data file. It knows the Informix subset the AXL queries use: select lists with
// aliases, scalar (correlated) subqueries and count(*), comma joins, [left outer] join .. on, where with and / or /
// = / like / in / is [not] null, union, derived tables, order by, skip and first.
package com.evbenex.tcc.stubs.ciscoucm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Tokenizes the statement, parses it into selects whose predicates are lambdas and evaluates them
 * by nested-loop joins over in-memory rows whose values are all strings or null; each where
 * conjunct is applied once every alias it reads is joined.
 */
final class AxlSql {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("where", "join", "left", "inner",
            "outer", "on", "union", "order", "skip", "first", "as", "and", "or", "from", ",", ")", "("));

    private interface Expr {
        Object eval(Env env);
    }

    private static final class Query {
        final List<Select> selects = new ArrayList<>();
        String orderBy;
        int skip;
        int first = -1;
    }

    private static final class Select {
        final List<Item> items = new ArrayList<>();
        final List<Source> sources = new ArrayList<>();
        final List<Condition> where = new ArrayList<>();
        boolean count;
    }

    /** A conjunct of a where clause and the aliases it reads ("*": unknown), applied once they are all joined. */
    private static final class Condition {
        final Expr expr;
        final Set<String> aliases;

        Condition(Expr expr, Set<String> aliases) {
            this.expr = expr;
            this.aliases = aliases;
        }
    }

    private static final class Item {
        Expr expr;
        String name;
    }

    private static final class Source {
        String table;
        Query sub;
        String alias;
        boolean left;
        Expr on;
    }

    /** The rows bound to the aliases of a select, inside those of the enclosing select. */
    private static final class Env {
        final Env parent;
        final Map<String, Map<String, String>> rows = new LinkedHashMap<>();

        Env(Env parent) {
            this.parent = parent;
        }

        Env with(String alias, Map<String, String> row) {
            Env env = new Env(parent);
            env.rows.putAll(rows);
            env.rows.put(alias, row);
            return env;
        }

        Object lookup(String qualifier, String column) {
            for (Map.Entry<String, Map<String, String>> bound : rows.entrySet()) {
                if (qualifier == null ? bound.getValue().containsKey(column) : qualifier.equals(bound.getKey())) {
                    return bound.getValue().get(column);
                }
            }
            if (parent == null) {
                throw new IllegalArgumentException("Column (" + (qualifier == null ? "" : qualifier + ".") + column
                        + ") not found in any table in the query (or SLV is undefined).");
            }
            return parent.lookup(qualifier, column);
        }
    }

    private final Map<String, List<Map<String, String>>> tables;
    private List<String> tokens;
    private int pos;
    private Set<String> aliasesRead = new HashSet<>();

    AxlSql(Map<String, List<Map<String, String>>> tables) {
        this.tables = tables;
    }

    synchronized List<Map<String, String>> query(String sql) {
        tokens = tokenize(sql);
        pos = 0;
        Query query = parseQuery();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("A syntax error has occurred near " + tokens.get(pos));
        }
        return run(query, null);
    }

    // ---- tokens: words (lower case, with dots), 'literals' (kept with their leading quote), symbols

    private static List<String> tokenize(String sql) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder literal = new StringBuilder("'");
                int j = i + 1;
                while (j < sql.length() && (sql.charAt(j) != '\'' || sql.startsWith("''", j))) {
                    literal.append(sql.charAt(j));
                    j += sql.startsWith("''", j) ? 2 : 1;
                }
                out.add(literal.toString());
                i = j + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int j = i;
                while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || "_.".indexOf(sql.charAt(j)) >= 0)) {
                    j++;
                }
                out.add(sql.substring(i, j).toLowerCase());
                i = j;
            } else {
                out.add(String.valueOf(c));
                i++;
            }
        }
        return out;
    }

    private String peek(int ahead) {
        return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : "";
    }

    private boolean accept(String token) {
        if (peek(0).equals(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("A syntax error has occurred: expected " + token + " near " + peek(0));
        }
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("A syntax error has occurred at the end of the query");
        }
        return tokens.get(pos++);
    }

    // ---- parser

    private Query parseQuery() {
        Query query = new Query();
        query.selects.add(parseSelect());
        while (accept("union")) {
            query.selects.add(parseSelect());
        }
        if (accept("order")) {
            expect("by");
            String column = next();
            // Only one sort column is read, with no asc or desc and no second key, whereas
            // Informix takes a list of columns, each with its own direction.
            query.orderBy = column.substring(column.indexOf('.') + 1);
        }
        // skip and first are read only after the query and cut the whole union, whereas Informix
        // places them right after select, as in select skip 10 first 5, a form that fails here.
        if (accept("skip")) {
            query.skip = Integer.parseInt(next());
        }
        if (accept("first")) {
            query.first = Integer.parseInt(next());
        }
        return query;
    }

    private Select parseSelect() {
        expect("select");
        Select select = new Select();
        do {
            Item item = new Item();
            if (accept("*")) {
                select.items.add(item);
                continue;
            }
            // The select then yields one row whose only key is count, holding the number of joined
            // rows; other items and an alias given with as never reach it, unlike Informix.
            if (peek(0).equals("count") && peek(1).equals("(")) {
                pos += 2;
                expect("*");
                expect(")");
                select.count = true;
                item.name = "count";
            } else {
                String first = peek(0);
                item.expr = parseOperand();
                item.name = first.substring(first.indexOf('.') + 1);
            }
            if (accept("as")) {
                item.name = next();
            }
            select.items.add(item);
        } while (accept(","));
        expect("from");
        select.sources.add(parseSource());
        while (true) {
            if (accept(",")) {
                select.sources.add(parseSource());
            } else if (peek(0).equals("join") || peek(0).equals("left") || peek(0).equals("inner")) {
                boolean left = accept("left");
                accept("outer");
                accept("inner");
                expect("join");
                Source source = parseSource();
                source.left = left;
                expect("on");
                source.on = parseOr();
                select.sources.add(source);
            } else {
                break;
            }
        }
        if (accept("where")) {
            do {
                aliasesRead = new HashSet<>();
                select.where.add(new Condition(parsePredicate(), aliasesRead));
            } while (accept("and"));
            if (peek(0).equals("or")) {
                List<Condition> conjuncts = new ArrayList<>(select.where);
                Expr expr = env -> conjuncts.stream().allMatch(c -> truth(c.expr.eval(env)));
                while (accept("or")) {
                    Expr left = expr;
                    Expr right = parseAnd();
                    expr = env -> truth(left.eval(env)) || truth(right.eval(env));
                }
                select.where.clear();
                select.where.add(new Condition(expr, Collections.singleton("*")));
            }
            aliasesRead = new HashSet<>();
        }
        return select;
    }

    private Source parseSource() {
        Source source = new Source();
        if (accept("(")) {
            source.sub = parseQuery();
            expect(")");
        } else {
            source.table = next();
        }
        source.alias = !KEYWORDS.contains(peek(0)) && !peek(0).isEmpty() ? next()
                : source.table != null ? source.table : "";
        return source;
    }

    private Expr parseOr() {
        Expr expr = parseAnd();
        while (accept("or")) {
            Expr left = expr;
            Expr right = parseAnd();
            expr = env -> truth(left.eval(env)) || truth(right.eval(env));
        }
        return expr;
    }

    private Expr parseAnd() {
        Expr expr = parsePredicate();
        while (accept("and")) {
            Expr left = expr;
            Expr right = parsePredicate();
            expr = env -> truth(left.eval(env)) && truth(right.eval(env));
        }
        return expr;
    }

    private Expr parsePredicate() {
        if (peek(0).equals("(") && !peek(1).equals("select")) {
            pos++;
            Expr expr = parseOr();
            expect(")");
            return expr;
        }
        if (accept("not")) {
            Expr expr = parsePredicate();
            return env -> !truth(expr.eval(env));
        }
        Expr left = parseOperand();
        if (accept("=")) {
            Expr right = parseOperand();
            return env -> equal(left.eval(env), right.eval(env));
        }
        if (accept("like")) {
            Expr right = parseOperand();
            return env -> left.eval(env) != null && like(String.valueOf(right.eval(env))).matcher(String.valueOf(left.eval(env))).matches();
        }
        if (accept("in")) {
            expect("(");
            List<Expr> values = new ArrayList<>();
            do {
                values.add(parseOperand());
            } while (accept(","));
            expect(")");
            return env -> {
                Object value = left.eval(env);
                return values.stream().anyMatch(v -> equal(value, v.eval(env)));
            };
        }
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return env -> (left.eval(env) == null) != not;
        }
        return left;
    }

    private Expr parseOperand() {
        String token = next();
        if (token.startsWith("'")) {
            String literal = token.substring(1);
            return env -> literal;
        }
        if (Character.isDigit(token.charAt(0))) {
            return env -> token;
        }
        if (token.equals("(")) {
            Set<String> outer = aliasesRead;
            Query sub = parseQuery();
            aliasesRead = outer;
            aliasesRead.add("*");
            expect(")");
            return env -> {
                List<Map<String, String>> rows = run(sub, env);
                // First column of the first row, or null when there is none; Informix instead
                // raises an error when a scalar subquery returns more than one row.
                return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
            };
        }
        int dot = token.indexOf('.');
        String qualifier = dot < 0 ? null : token.substring(0, dot);
        String column = token.substring(dot + 1);
        aliasesRead.add(qualifier == null ? "*" : qualifier);
        return env -> env.lookup(qualifier, column);
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static boolean equal(Object a, Object b) {
        // Compares text, so 1 and 01 differ, whereas Informix compares numeric columns by value.
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    // ---- evaluation

    private List<Map<String, String>> run(Query query, Env outer) {
        Collection<Map<String, String>> rows = query.selects.size() == 1 ? new ArrayList<>() : new LinkedHashSet<>();
        for (Select select : query.selects) {
            rows.addAll(select(select, outer));
        }
        List<Map<String, String>> result = new ArrayList<>(rows);
        if (query.orderBy != null) {
            // Sorts the strings lexically, so 10 comes before 9, whereas Informix orders numeric
            // columns by value.
            result.sort(Comparator.comparing(row -> row.entrySet().stream()
                    .filter(e -> e.getKey().equalsIgnoreCase(query.orderBy)).map(Map.Entry::getValue)
                    .findFirst().orElse(null), Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        }
        int from = Math.min(query.skip, result.size());
        int to = query.first < 0 ? result.size() : Math.min(result.size(), from + query.first);
        return new ArrayList<>(result.subList(from, to));
    }

    private List<Map<String, String>> select(Select select, Env outer) {
        List<Env> envs = Collections.singletonList(new Env(outer));
        List<Condition> pending = new ArrayList<>(select.where);
        Set<String> joinedAliases = new HashSet<>();
        for (int i = 0; i < select.sources.size(); i++) {
            Source source = select.sources.get(i);
            List<Map<String, String>> rows = source.sub != null ? run(source.sub, outer) : table(source.table);
            List<Env> joined = new ArrayList<>();
            for (Env env : envs) {
                boolean matched = false;
                for (Map<String, String> row : rows) {
                    Env candidate = env.with(source.alias, row);
                    if (source.on == null || truth(source.on.eval(candidate))) {
                        joined.add(candidate);
                        matched = true;
                    }
                }
                if (!matched && source.left) {
                    joined.add(env.with(source.alias, Collections.emptyMap()));
                }
            }
            joinedAliases.add(source.alias);
            boolean last = i == select.sources.size() - 1;
            for (Condition condition : new ArrayList<>(pending)) {
                if (last || joinedAliases.containsAll(condition.aliases)) {
                    pending.remove(condition);
                    joined.removeIf(env -> !truth(condition.expr.eval(env)));
                }
            }
            envs = joined;
        }
        List<Map<String, String>> result = new ArrayList<>();
        int count = 0;
        for (Env env : envs) {
            count++;
            if (select.count) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (Item item : select.items) {
                if (item.expr == null) {
                    // Later aliases overwrite same-named columns of earlier ones and an unmatched
                    // left-joined row adds no keys, where Informix returns every column, with
                    // nulls for the missing side.
                    env.rows.values().forEach(row::putAll);
                } else {
                    Object value = item.expr.eval(env);
                    row.put(item.name, value == null ? null : String.valueOf(value));
                }
            }
            result.add(row);
        }
        if (select.count) {
            result.add(Collections.singletonMap("count", String.valueOf(count)));
        }
        return result;
    }

    private List<Map<String, String>> table(String name) {
        List<Map<String, String>> rows = tables.get(name);
        if (rows == null) {
            throw new IllegalArgumentException("The specified table (" + name + ") is not in the database.");
        }
        return rows;
    }
}
