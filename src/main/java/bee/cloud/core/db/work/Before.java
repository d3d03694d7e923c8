package bee.cloud.core.db.work;

/**
 * Marker type for steps that run before the data operation; a step whose go returns true stops the
 * operation.
 */
public interface Before extends Work {
}
