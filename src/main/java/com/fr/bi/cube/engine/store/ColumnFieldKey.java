/*
 * Identifies a field together with the relation path it is reached through, for use as a map key.
 * Hashing and equality combine the field's own values with the path's, while relationEquals
 * compares the paths alone. toString prints the path after the field.
 */
package com.fr.bi.cube.engine.store;

import com.fr.bi.aconfig.BITableRelation;
import com.fr.bi.cube.engine.util.CubeEngineUtils;
import com.fr.bi.data.BIAbstractFieldDefine;
import com.fr.bi.data.BITableField;
import com.fr.general.ComparatorUtils;

/**
 * A field reached through a path of relations: the identity of a linked index.
 */
public class ColumnFieldKey extends BITableField {

    private static final long serialVersionUID = -5273829304521790153L;

    private BITableRelation[] relations;

    public ColumnFieldKey(BIAbstractFieldDefine field, BITableRelation[] relations) {
        super(field);
        this.relations = relations;
    }

    public BITableRelation[] getRelations() {
        return relations;
    }

    /**
     * Same relation path, whatever the field; linked indexes of one path are built together.
     */
    public boolean relationEquals(ColumnFieldKey other) {
        // A null other is never equal; the field itself is not looked at here.
        return other != null && ComparatorUtils.equals(relations, other.relations);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + CubeEngineUtils.hashObjects(relations);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && relationEquals((ColumnFieldKey) obj);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // A null path adds nothing, so a key without relations prints like the plain field; with
        // relations r1 and r2 it prints field<-r1<-r2.
        if (relations != null) {
            for (BITableRelation relation : relations) {
                sb.append("<-").append(relation);
            }
        }
        return sb.toString();
    }
}
