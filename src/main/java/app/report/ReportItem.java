/*
 * Holds one report row as a public key and value; toString renders it as "ReportItem:key|value".
 */
package app.report;

public final class ReportItem {

    public String key = null;

    public String value = null;

    public ReportItem(String key0, String value0) {
        key = key0;
        value = value0;
    }

    public final String toString() {
        return new StringBuffer().append("ReportItem:").append(key)
                .append("|").append(value).toString();
    }
}
