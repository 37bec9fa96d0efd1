package de.dalrefen.gov2.jca_provider;

/**
 * Registry of listeners of type L; handling of null or duplicate listeners is left to
 * implementations.
 */
public interface DispatchListener<L> {

    /**
     * add listener.
     * 
     * @param listener listener to add.
     */
    void addListener(L listener);
    
    /**
     * remove listener.
     * 
     * @param listener listener to remove.
     */
    void removeListener(L listener);
    
    /**
     * @return size of listener list.
     */
    int listenerSize();
    
    /**
     * @return true if list of listeners is empty otherwise false.
     */
    boolean areListenerEmpty();
    
}
