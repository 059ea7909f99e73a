package com.bradetec.mf.common.config;

/**
 * Name, type, version and release version of an element. The version grows with every update the
 * directory service stores; the release version is the format version of the element type.
 */
public interface IElementIdentity extends IIdentity
{
    public String getType();

    public long getVersion();

    public String getReleaseVersion();

    /**
     * True when both identities name the same entity: the same name and the same creation
     * time. An element deleted and created again under the same name is another entity.
     */
    public boolean equalEntity(IElementIdentity other);
}
