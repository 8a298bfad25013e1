// Stand-in for the Genesys Platform SDK (applicationblocks.com.CfgXPathBasedQuery): a query by an XPath
// predicate such as CfgDN[(@ownerDBID=101 or @ownerDBID=102) and @state=1]. The stand-in evaluates
// predicates made of @attribute=value terms, "and", "or" and parentheses.
package com.genesyslab.platform.applicationblocks.com;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CfgXPathBasedQuery<T> extends CfgQuery {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|and\\b|or\\b|@[A-Za-z]+\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s()\\]]+))");

    private final int objectType;
    private final String xpath;

    public CfgXPathBasedQuery(int objectType, String xpath) {
        this.objectType = objectType;
        this.xpath = xpath;
    }

    @Override
    public boolean matches(CfgObject object) {
        if (object.getObjectType().asInteger() != objectType) {
            return false;
        }
        int open = xpath.indexOf('[');
        if (open < 0) {
            return true;
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(xpath.substring(open + 1, xpath.lastIndexOf(']')));
        while (matcher.find()) {
            tokens.add(matcher.group(1).trim());
        }
        return new Evaluation(tokens, object).or();
    }

    private static final class Evaluation {
        private final List<String> tokens;
        private final CfgObject object;
        private int position;

        Evaluation(List<String> tokens, CfgObject object) {
            this.tokens = tokens;
            this.object = object;
        }

        boolean or() {
            boolean value = and();
            while (position < tokens.size() && tokens.get(position).equals("or")) {
                position++;
                value |= and();
            }
            return value;
        }

        boolean and() {
            boolean value = term();
            while (position < tokens.size() && tokens.get(position).equals("and")) {
                position++;
                value &= term();
            }
            return value;
        }

        boolean term() {
            String token = tokens.get(position++);
            if (token.equals("(")) {
                boolean value = or();
                position++; // the closing parenthesis
                return value;
            }
            String[] comparison = token.substring(1).split("\\s*=\\s*", 2);
            String expected = comparison[1].replaceAll("^['\"]|['\"]$", "");
            return expected.equals(object.xpathValue(comparison[0]));
        }
    }

    @Override
    public String toString() {
        return "CfgXPathBasedQuery[" + objectType + "] " + xpath;
    }
}
