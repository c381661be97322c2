/* Stand-in for the vendor's thunderheadeng.util library (not available): static grab-bag of tolerance tests,
 * null-safe equality/hash, collection filtering/mapping and a few conversions. */
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

public class theUtil {
    private static final Random s_colorRandom = new Random();

    protected theUtil() {
    }

    // filtering ///////////////////////////////////////////////////////////////

    /** The elements of c that are instances of type. S is the source element type (inferred or given explicitly). */
    public static <S, T> IFilteredCollection<T> filter(Collection<? extends S> c, Class<T> type) {
        return new FilteredCollection<>(c, type, null);
    }

    public static <T> IFilteredCollection<T> filter(Collection<? extends T> c, Predicate<? super T> p) {
        return new FilteredCollection<>(c, null, p);
    }

    public static <T> IFilteredCollection<T> filter(Collection<?> c, Class<T> type, Predicate<? super T> p) {
        return new FilteredCollection<>(c, type, p);
    }

    public static <T, R> List<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
        List<R> ret = new ArrayList<>(c.size());
        for (T t : c) {
            ret.add(f.apply(t));
        }
        return ret;
    }

    // equality and hashing ////////////////////////////////////////////////////

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /** Whether obj is (identical or equal to) one of arr's elements. */
    public static <T> boolean contains(T obj, T[] arr) {
        if (arr != null) {
            for (T t : arr) {
                if (t == obj || (obj != null && obj.equals(t))) {
                    return true;
                }
            }
        }
        return false;
    }

    // tolerance comparisons ///////////////////////////////////////////////////

    public static boolean eq(double a, double b, double eps) {
        return Math.abs(a - b) <= eps;
    }

    public static boolean lt(double a, double b, double eps) {
        return a < b - eps;
    }

    public static boolean gt(double a, double b, double eps) {
        return a > b + eps;
    }

    public static boolean le(double a, double b, double eps) {
        return a <= b + eps;
    }

    public static boolean ge(double a, double b, double eps) {
        return a >= b - eps;
    }

    public static boolean eq0(double a, double eps) {
        return Math.abs(a) <= eps;
    }

    public static boolean lt0(double a, double eps) {
        return a < -eps;
    }

    public static boolean gt0(double a, double eps) {
        return a > eps;
    }

    public static boolean le0(double a, double eps) {
        return a <= eps;
    }

    public static boolean ge0(double a, double eps) {
        return a >= -eps;
    }

    /** -1, 0 or 1; values within eps compare equal. */
    public static int compare(double a, double b, double eps) {
        if (eq(a, b, eps)) {
            return 0;
        }
        return a < b ? -1 : 1;
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    // conversions /////////////////////////////////////////////////////////////

    public static int[] toIntArray(Collection<Integer> c) {
        int[] ret = new int[c.size()];
        int i = 0;
        for (Integer v : c) {
            ret[i++] = v;
        }
        return ret;
    }

    public static double[] toDoubleArray(Collection<Double> c) {
        double[] ret = new double[c.size()];
        int i = 0;
        for (Double v : c) {
            ret[i++] = v;
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
        return c.toArray((T[]) Array.newInstance(type, c.size()));
    }

    /** Colour component 0..1 to an unsigned byte 0..255. */
    public static byte toCCb(double f) {
        long v = Math.round(Math.max(0.0, Math.min(1.0, f)) * 255.0);
        return (byte) v;
    }

    /** Unsigned byte colour component to 0..1. */
    public static float toCCf(byte b) {
        return (b & 0xff) / 255f;
    }

    // misc ////////////////////////////////////////////////////////////////////

    /** A random, fairly saturated colour. */
    public static Color newRandomColor() {
        synchronized (s_colorRandom) {
            float h = s_colorRandom.nextFloat();
            float s = 0.4f + 0.5f * s_colorRandom.nextFloat();
            float b = 0.6f + 0.4f * s_colorRandom.nextFloat();
            return Color.getHSBColor(h, s, b);
        }
    }

    public static long randomSeed(Random r) {
        return r.nextLong();
    }

    /** Sets a (possibly final) instance field of target, searching target's class and its superclasses. */
    public static void assignFinalField(Object target, String field, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Field f;
            try {
                f = c.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                continue;
            }
            f.setAccessible(true);
            f.set(target, value);
            return;
        }
        throw new NoSuchFieldException(field + " in " + target.getClass().getName());
    }

    /** Adds to out the lists registered in byClass for type and for each of its superclasses and interfaces (most specific first). */
    @SuppressWarnings("rawtypes")
    public static <T> void findObjectsForClass(Map<Class, List<T>> byClass, Class<?> type, List<List<T>> out) {
        List<Class<?>> order = new ArrayList<>();
        List<Class<?>> queue = new ArrayList<>();
        queue.add(type);
        for (int i = 0; i < queue.size(); i++) {
            Class<?> c = queue.get(i);
            if (c == null || order.contains(c)) {
                continue;
            }
            order.add(c);
            queue.add(c.getSuperclass());
            for (Class<?> itf : c.getInterfaces()) {
                queue.add(itf);
            }
        }
        for (Class<?> c : order) {
            List<T> l = byClass.get(c);
            if (l != null && out.stream().noneMatch(x -> x == l)) {
                out.add(l);
            }
        }
    }
}
