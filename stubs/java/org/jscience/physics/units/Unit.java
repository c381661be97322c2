/* Stand-in for JScience 3's org.jscience.physics.units (not available): a unit is a scale factor to its
   system unit, the dimensions of that system unit (base/alternate symbol -> exponent) and a display symbol.
   The factor is kept exact, as a fraction times a power of pi, so that e.g. 1 ft is exactly 12 in.
   Equality is structural: same dimensions and factor, whatever way the unit was built. */
package org.jscience.physics.units;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Unit<Q extends Quantity> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String,Unit<?>> s_symbols = new HashMap<>();
    /** Symbols of the alternates of ONE (pers, rad): dimensionless for conversion, so in² converts to m²/pers as in JScience. */
    private static final java.util.Set<String> s_dimensionless = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Map<String,Double> s_prefixes = Map.of("k", 1e3, "d", 1e-1, "c", 1e-2, "m", 1e-3,
            "\u00b5", 1e-6, "u", 1e-6);

    public static final Unit<Quantity> ONE = new Unit<>(new TreeMap<>(), BigInteger.ONE, BigInteger.ONE, 0,
            new LinkedHashMap<>(), null);

    /** Dimensions of the system unit: base or alternate symbol -> exponent (no zero exponents). */
    private final TreeMap<String,Integer> d_dims;
    /** Value in system unit = value * d_num / d_den * pi^d_piExp (d_num/d_den reduced, d_den > 0). */
    private final BigInteger d_num;
    private final BigInteger d_den;
    private final int d_piExp;
    /** Display components: named unit symbol -> exponent, in order of appearance. */
    private final LinkedHashMap<String,Integer> d_parts;
    /** Own symbol of a named unit, or null for a product unit. */
    private final String d_symbol;

    /** A base unit. */
    Unit(String symbol) {
        this(new TreeMap<>(Map.of(symbol, 1)), BigInteger.ONE, BigInteger.ONE, 0,
                new LinkedHashMap<>(Map.of(symbol, 1)), symbol);
        register(this);
    }

    private Unit(TreeMap<String,Integer> dims, BigInteger num, BigInteger den, int piExp,
            LinkedHashMap<String,Integer> parts, String symbol) {
        if (den.signum() < 0) {
            num = num.negate();
            den = den.negate();
        }
        BigInteger gcd = num.gcd(den);
        if (gcd.signum() != 0 && !gcd.equals(BigInteger.ONE)) {
            num = num.divide(gcd);
            den = den.divide(gcd);
        }
        d_dims = dims;
        d_num = num;
        d_den = den;
        d_piExp = piExp;
        d_parts = parts;
        d_symbol = symbol;
    }

    private static synchronized Unit<?> register(Unit<?> u) {
        Unit<?> old = s_symbols.putIfAbsent(u.d_symbol, u);
        return old == null ? u : old;
    }

    private static synchronized Unit<?> lookup(String symbol) {
        return s_symbols.get(symbol);
    }

    /** This unit under its own symbol (ft, in, °, %...). */
    @SuppressWarnings("unchecked")
    Unit<Q> named(String symbol) {
        Unit<?> u = new Unit<>(d_dims, d_num, d_den, d_piExp, new LinkedHashMap<>(Map.of(symbol, 1)), symbol);
        Unit<?> old = register(u);
        return (Unit<Q>) (old.equals(u) ? old : u);
    }

    Unit<Q> prefixed(String prefix, double factor) {
        return multiply(factor).named(prefix + (d_symbol != null ? d_symbol : "(" + this + ")"));
    }

    /** A new dimension named {@code symbol} (JScience's AlternateUnit, e.g. {@code ONE.alternate("pers")}).
        Asking again with the same symbol gives the same unit; a symbol already used by another unit is refused. */
    @SuppressWarnings("unchecked")
    public <A extends Quantity> Unit<A> alternate(String symbol) {
        if (symbol == null || symbol.isEmpty()) {
            throw new IllegalArgumentException("Empty unit symbol");
        }
        Unit<?> u = new Unit<>(new TreeMap<>(Map.of(symbol, 1)), BigInteger.ONE, BigInteger.ONE, 0,
                new LinkedHashMap<>(Map.of(symbol, 1)), symbol);
        Unit<?> old = register(u);
        if (!old.equals(u)) {
            throw new IllegalArgumentException("Symbol " + symbol + " is already used by another unit");
        }
        if (d_dims.isEmpty()) {
            s_dimensionless.add(symbol);
        }
        return (Unit<A>) old;
    }

    /** This unit scaled: one of the result is {@code factor} of this unit (the factor is taken as the decimal
        number it prints as, so 0.3048 is exact). */
    Unit<Q> multiply(double factor) {
        BigDecimal f = new BigDecimal(Double.toString(factor));
        BigInteger num = f.unscaledValue();
        BigInteger den = BigInteger.ONE;
        if (f.scale() > 0) {
            den = BigInteger.TEN.pow(f.scale());
        } else {
            num = num.multiply(BigInteger.TEN.pow(-f.scale()));
        }
        return scaled(num, den, 0, "\u00d7" + factor);
    }

    /** This unit times pi^n (radian to degree and the like). */
    Unit<Q> multiplyByPi(BigInteger num, BigInteger den, int piExp) {
        return scaled(num, den, piExp, "\u00d7" + num + (piExp != 0 ? "\u03c0^" + piExp : "") + "/" + den);
    }

    private Unit<Q> scaled(BigInteger num, BigInteger den, int piExp, String label) {
        LinkedHashMap<String,Integer> parts = new LinkedHashMap<>();
        parts.put(toString() + label, 1);
        return new Unit<>(d_dims, d_num.multiply(num), d_den.multiply(den), d_piExp + piExp, parts, null);
    }

    private static double ratio(BigInteger num, BigInteger den, int piExp) {
        double r = new BigDecimal(num).divide(new BigDecimal(den), MathContext.DECIMAL128).doubleValue();
        return piExp == 0 ? r : r * Math.pow(Math.PI, piExp);
    }

    public Unit<Quantity> multiply(Unit<?> that) {
        return product(that, 1);
    }

    public Unit<Quantity> divide(Unit<?> that) {
        return product(that, -1);
    }

    public Unit<Quantity> pow(int n) {
        TreeMap<String,Integer> dims = new TreeMap<>();
        d_dims.forEach((k, e) -> add(dims, k, e * n));
        LinkedHashMap<String,Integer> parts = new LinkedHashMap<>();
        d_parts.forEach((k, e) -> add(parts, k, e * n));
        BigInteger num = n >= 0 ? d_num.pow(n) : d_den.pow(-n);
        BigInteger den = n >= 0 ? d_den.pow(n) : d_num.pow(-n);
        return new Unit<>(dims, num, den, d_piExp * n, parts, null);
    }

    private Unit<Quantity> product(Unit<?> that, int sign) {
        TreeMap<String,Integer> dims = new TreeMap<>(d_dims);
        that.d_dims.forEach((k, e) -> add(dims, k, e * sign));
        LinkedHashMap<String,Integer> parts = new LinkedHashMap<>(d_parts);
        that.d_parts.forEach((k, e) -> add(parts, k, e * sign));
        BigInteger num = d_num.multiply(sign > 0 ? that.d_num : that.d_den);
        BigInteger den = d_den.multiply(sign > 0 ? that.d_den : that.d_num);
        return new Unit<>(dims, num, den, d_piExp + sign * that.d_piExp, parts, null);
    }

    private static void add(Map<String,Integer> m, String k, int e) {
        int v = m.getOrDefault(k, 0) + e;
        if (v == 0) {
            m.remove(k);
        } else {
            m.put(k, v);
        }
    }

    /** The unit of the same dimensions with factor 1 (m for ft, rad for °, m²/pers for ft²/pers). */
    public Unit<Q> getSystemUnit() {
        if (isSystemUnit()) {
            return this;
        }
        if (d_dims.size() == 1 && d_dims.firstEntry().getValue() == 1) {
            @SuppressWarnings("unchecked")
            Unit<Q> base = (Unit<Q>) lookup(d_dims.firstKey());
            if (base != null) {
                return base;
            }
        }
        return new Unit<>(d_dims, BigInteger.ONE, BigInteger.ONE, 0, new LinkedHashMap<>(d_dims), null);
    }

    private boolean isSystemUnit() {
        return d_num.equals(BigInteger.ONE) && d_den.equals(BigInteger.ONE) && d_piExp == 0;
    }

    /** Same dimensions once the alternates of ONE (dimensionless, as JScience's AlternateUnit of ONE) are left out. */
    public boolean isCompatible(Unit<?> that) {
        return that != null && (d_dims.equals(that.d_dims) || dimensions(d_dims).equals(dimensions(that.d_dims)));
    }

    private static TreeMap<String,Integer> dimensions(TreeMap<String,Integer> dims) {
        TreeMap<String,Integer> out = new TreeMap<>(dims);
        out.keySet().removeAll(s_dimensionless);
        return out;
    }

    /** @throws IllegalArgumentException when the units are of different dimensions. */
    public Converter getConverterTo(Unit<?> that) {
        if (!isCompatible(that)) {
            throw new IllegalArgumentException("Cannot convert " + this + " to " + that);
        }
        if (equals(that)) {
            return new Converter(1.0);
        }
        return new Converter(ratio(d_num.multiply(that.d_den), d_den.multiply(that.d_num), d_piExp - that.d_piExp));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Unit<?> u)) {
            return false;
        }
        return d_dims.equals(u.d_dims) && d_num.equals(u.d_num) && d_den.equals(u.d_den) && d_piExp == u.d_piExp;
    }

    @Override
    public int hashCode() {
        return ((d_dims.hashCode() * 31 + d_num.hashCode()) * 31 + d_den.hashCode()) * 31 + d_piExp;
    }

    /** The display symbol, e.g. "m", "ft", "m/s", "m²", "m²/pers", "pers/(s·m)"; "" for ONE. */
    @Override
    public String toString() {
        if (d_symbol != null) {
            return d_symbol;
        }
        List<String> num = new ArrayList<>();
        List<String> den = new ArrayList<>();
        d_parts.forEach((k, e) -> (e > 0 ? num : den).add(k + power(Math.abs(e))));
        if (num.isEmpty() && den.isEmpty()) {
            return "";
        }
        String s = num.isEmpty() ? "1" : String.join("\u00b7", num);
        if (den.size() == 1) {
            s += "/" + den.get(0);
        } else if (den.size() > 1) {
            s += "/(" + String.join("\u00b7", den) + ")";
        }
        return s;
    }

    private static String power(int e) {
        switch (e) {
        case 1:
            return "";
        case 2:
            return "\u00b2";
        case 3:
            return "\u00b3";
        default:
            return "^" + e;
        }
    }

    /** Parses a unit as {@link #toString()} writes it (also "*", "^n", prefixes such as "cm", "mm").
        @throws IllegalArgumentException when the text is not a known unit. */
    public static Unit<? extends Quantity> valueOf(CharSequence text) {
        Object init = NonSI.FOOT;   // makes sure the SI and NonSI symbols are registered
        Parser p = new Parser(text.toString().trim());
        if (p.d_s.isEmpty()) {
            return ONE;
        }
        Unit<Quantity> u = p.expr();
        if (p.d_pos < p.d_s.length()) {
            throw new IllegalArgumentException("Unrecognized unit: " + text);
        }
        return u;
    }

    private static final class Parser {
        private final String d_s;
        private int d_pos;

        Parser(String s) {
            d_s = s;
        }

        Unit<Quantity> expr() {
            Unit<Quantity> u = term();
            while (d_pos < d_s.length()) {
                char c = d_s.charAt(d_pos);
                if (c == '/') {
                    d_pos++;
                    u = u.divide(term());
                } else if (c == '*' || c == '\u00b7' || c == '.' || c == ' ') {
                    d_pos++;
                    u = u.multiply(term());
                } else {
                    break;
                }
            }
            return u;
        }

        Unit<Quantity> term() {
            Unit<Quantity> u = atom();
            if (d_pos < d_s.length()) {
                char c = d_s.charAt(d_pos);
                if (c == '\u00b2' || c == '\u00b3') {
                    d_pos++;
                    u = u.pow(c == '\u00b2' ? 2 : 3);
                } else if (c == '^') {
                    int start = ++d_pos;
                    if (d_pos < d_s.length() && d_s.charAt(d_pos) == '-') {
                        d_pos++;
                    }
                    while (d_pos < d_s.length() && Character.isDigit(d_s.charAt(d_pos))) {
                        d_pos++;
                    }
                    try {
                        u = u.pow(Integer.parseInt(d_s.substring(start, d_pos)));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Bad exponent in unit: " + d_s);
                    }
                }
            }
            return u;
        }

        @SuppressWarnings("unchecked")
        Unit<Quantity> atom() {
            if (d_pos < d_s.length() && d_s.charAt(d_pos) == '(') {
                d_pos++;
                Unit<Quantity> u = expr();
                if (d_pos >= d_s.length() || d_s.charAt(d_pos) != ')') {
                    throw new IllegalArgumentException("Missing ) in unit: " + d_s);
                }
                d_pos++;
                return u;
            }
            int start = d_pos;
            while (d_pos < d_s.length() && "/*\u00b7. ()^\u00b2\u00b3".indexOf(d_s.charAt(d_pos)) < 0) {
                d_pos++;
            }
            String sym = d_s.substring(start, d_pos);
            if (sym.equals("1")) {
                return ONE;
            }
            Unit<?> u = lookup(sym);
            if (u == null && sym.length() > 1) {
                Double f = s_prefixes.get(sym.substring(0, 1));
                Unit<?> base = lookup(sym.substring(1));
                if (f != null && base != null) {
                    u = base.multiply(f).named(sym);
                }
            }
            if (u == null) {
                throw new IllegalArgumentException("Unrecognized unit: " + sym);
            }
            return (Unit<Quantity>) u;
        }
    }
}
