/*
 * Immutable description of one redundancy link, built once with all six names and then only read.
 * The constructor takes the source entity, its relate field and value field first, then the target
 * entity and its relate and value fields. Swapping the two triples would copy values the wrong
 * way. A target row matches when its targetRelateField equals the source row's sourceRelateField.
 */
package kd.hrmp.hrpi.common.generic.entity;

/**
 * 冗余关系：源实体的 sourceField 按 sourceRelateField = targetRelateField 冗余到目标实体的 targetField。
 */
public class PersonGenericRedundancyRelate {

    private final String sourceEntity;
    private final String sourceRelateField;
    private final String sourceField;
    private final String targetEntity;
    private final String targetRelateField;
    private final String targetField;

    public PersonGenericRedundancyRelate(String sourceEntity, String sourceRelateField, String sourceField,
                                         String targetEntity, String targetRelateField, String targetField) {
        this.sourceEntity = sourceEntity;
        this.sourceRelateField = sourceRelateField;
        this.sourceField = sourceField;
        this.targetEntity = targetEntity;
        this.targetRelateField = targetRelateField;
        this.targetField = targetField;
    }

    public String getSourceRelateField() {
        return sourceRelateField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getTargetRelateField() {
        return targetRelateField;
    }

    public String getTargetField() {
        return targetField;
    }
}
