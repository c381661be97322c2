package merlin.data.value;

/**
 * Marker interface. A scalar-valued varying input/output
 */
public interface IVariant<ValType> {
    // Marker
}
