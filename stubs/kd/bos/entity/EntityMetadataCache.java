// Stand-in for the host platform: the metadata of a form, read from its layout.
package kd.bos.entity;

import kd.bos.host.FormLayout;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String formId) {
        return FormLayout.get(formId).getEntityType();
    }
}
