// Stand-in for the Paper API interface org.bukkit.persistence.PersistentDataType: the primitive types SteadfastVillagers uses.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = of(String.class);
    PersistentDataType<Integer, Integer> INTEGER = of(Integer.class);
    PersistentDataType<Long, Long> LONG = of(Long.class);
    PersistentDataType<Double, Double> DOUBLE = of(Double.class);

    /**
     * Bukkit also has getComplexType, and its conversions take an adapter context; these don't.
     */
    Class<P> getPrimitiveType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    private static <T> PersistentDataType<T, T> of(Class<T> cls) {
        return new PersistentDataType<>() {
            public Class<T> getPrimitiveType() { return cls; }
            public T toPrimitive(T complex) { return complex; }
            public T fromPrimitive(T primitive) { return primitive; }
        };
    }
}
