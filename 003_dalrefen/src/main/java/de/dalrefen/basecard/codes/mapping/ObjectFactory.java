package de.dalrefen.basecard.codes.mapping;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Diese Objekt-Factory stellt Methoden bereit, um neue Instanzen der Java-Inhaltsklassen zu erzeugen.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Erzeugt eine neue Instanz der Java-Inhaltsklasse {@link MappingsExceptions }.
     * 
     */
    public MappingsExceptions createMappingsExceptions() {
        // Each call returns a new instance with every field null and an empty list on first
        // access.
        return new MappingsExceptions();
    }

    /**
     * Erzeugt eine neue Instanz der Java-Inhaltsklasse {@link MappingException }.
     * 
     */
    public MappingException createMappingException() {
        // Returns a new entry with all four attributes null.
        return new MappingException();
    }

}
