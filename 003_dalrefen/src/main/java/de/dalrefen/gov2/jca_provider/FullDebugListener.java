/*
 * Wraps five kinds of listener (card, card terminal, key store, progress session, reload) so that
 * each event reaches a "before" debug listener, then the matching delegate if one was given, then
 * an "after" debug listener. A delegate's failure is caught and logged, so the after listener
 * still runs and the caller never sees it. The "before" listener is registered with the global
 * event generator and card object registry when the object is built. The "after" listener is
 * registered only by a later call to finishRegistrationAfterMCardStart.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.gov2.jca_provider.ocf.ProgressSession;
import de.dalrefen.gov2.jca_provider.ocf.ProgressSessionListener;
import de.dalrefen.gov2.jca_provider.ocf.model.CardEvent;
import de.dalrefen.gov2.jca_provider.ocf.model.CardListener;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardTerminalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FullDebugListener implements CardListener, CTListener,
        OCFKeyStoreListener, ProgressSessionListener, ReloadListener {
    /**
     * Receives only the failures of delegates, through handleError.
     */
    private static final Log LOG = LogFactory.getLog(FullDebugListener.class);


    /**
     * Registered globally only by finishRegistrationAfterMCardStart; before that call it sees only
     * the events that pass through this class.
     */
    private final SingleDebugListener afterListener;
    private final SingleDebugListener beforeListener;
    /**
     * Each delegate may be null, and a null delegate is skipped while the before and after
     * listeners still run.
     */
    private final CardListener delegateCardListener;
    private final OCFKeyStoreListener delegateOCFKeyStoreListener;
    private final ProgressSessionListener delegateProgressSessionListener;
    private final CTListener delegateCTListener;
    private final ReloadListener delegateReloadListener;

    @Override
    public void cardInserted(CardTerminalEvent ctEvent)
            throws CardTerminalException {
        // The before listener is called outside the try, so an exception it throws escapes and
        // skips both the delegate and the after listener.
        beforeListener.cardInserted(ctEvent);
        if (delegateCTListener != null) {
            try {
                // Any Exception from the delegate is caught here, but an Error is not.
                delegateCTListener.cardInserted(ctEvent);
            } catch (Exception e) {
                handleError(CardListener.class, "cardInserted", e);
            }
        }
        afterListener.cardInserted(ctEvent);
    }

    @Override
    public void cardRemoved(CardTerminalEvent ctEvent)
            throws CardTerminalException {
        // The same before, delegate, after sequence as cardInserted, applied to card removal.
        beforeListener.cardRemoved(ctEvent);
        if (delegateCTListener != null) {
            try {
                delegateCTListener.cardRemoved(ctEvent);
            } catch (Exception e) {
                handleError(CardListener.class, "cardRemoved", e);
            }
        }
        afterListener.cardRemoved(ctEvent);
    }


    /**
     * Takes over the OCFKeyStoreListener and ProgressSessionListener of the
     * given stream as delegates and installs itself in their place, so that
     * debug listeners are notified before and after each delegate.
     *
     * @param stream
     * @param delegateCTListener
     */
    public FullDebugListener(OCFKeyStoreParameterInputStream stream,
            CardListener delegateCardListener, CTListener delegateCTListener,
            ReloadListener delegateReloadListener) {
        // The stream's current listeners are read in the chained constructor, before this instance
        // replaces them. They become the delegates, and the stream's earlier listeners stay
        // notified through this wrapper.
        this(stream.getOCFKeyStoreListener(),
                stream.getProgressSessionListener(), delegateCardListener,
                delegateCTListener, delegateReloadListener);
        stream.setOCFKeyStoreListener(this);
        stream.setProgressSessionListener(this);
    }

    public FullDebugListener(
            OCFKeyStoreListener delegateOCFKeyStoreListener,
            ProgressSessionListener delegateProgressSessionListener,
            CardListener delegateCardListener, CTListener delegateCTListener,
            ReloadListener delegateReloadListener) {
        this.delegateOCFKeyStoreListener = delegateOCFKeyStoreListener;
        this.delegateProgressSessionListener = delegateProgressSessionListener;
        this.delegateCardListener = delegateCardListener;
        this.delegateCTListener = delegateCTListener;
        this.delegateReloadListener = delegateReloadListener;
        // The labels passed here are what tell the two debug listeners apart.
        beforeListener = new SingleDebugListener("before");
        afterListener = new SingleDebugListener("after");
        // Registering the before listener at construction puts it ahead of any listener that other
        // code adds later.
        EventGenerator.getGenerator().addCTListener(beforeListener);
        CardObjectRegistryImpl.getInstance().addCardListener(beforeListener);
    }

    /**
     * Registers the "after" debug listener, so it is notified after the
     * listeners registered in the meantime.
     */
    public void finishRegistrationAfterMCardStart() {
        // Listeners are added in the order of calls, so calling this after the other listeners are
        // set up should place the after listener behind them.
        EventGenerator.getGenerator().addCTListener(afterListener);
        CardObjectRegistryImpl.getInstance().addCardListener(afterListener);
    }

    @Override
    public void aliasAdded(String alias) {
        // The delegate is the key store listener that the stream constructor took over, or the one
        // given directly.
        beforeListener.aliasAdded(alias);
        if (delegateOCFKeyStoreListener != null) {
            try {
                delegateOCFKeyStoreListener.aliasAdded(alias);
            } catch (Exception e) {
                handleError(OCFKeyStoreListener.class, "aliasAdded", e);
            }
        }
        afterListener.aliasAdded(alias);

    }

    @Override
    public void aliasRemoved(String alias) {
        beforeListener.aliasRemoved(alias);
        if (delegateOCFKeyStoreListener != null) {
            try {
                delegateOCFKeyStoreListener.aliasRemoved(alias);
            } catch (Exception e) {
                handleError(OCFKeyStoreListener.class, "aliasRemoved", e);
            }
        }
        afterListener.aliasRemoved(alias);
    }

    /**
     * Logs the error and its stack trace. For example, a delegate that throws with message "x" in
     * progressSessionStarted produces "ProgressSessionListener.progressSessionStarted failed: x".
     * A null message appears as "failed: null".
     */
    private void handleError(Class<?> listenerClass, String methodName,
            Exception e) {
        LOG.error(listenerClass.getSimpleName() + "." + methodName
                + " failed: " + e.getMessage(), e);
    }

    @Override
    public void processEvent(CardEvent event) {
        // Card object events go to delegateCardListener, which is a different delegate from the
        // one that receives terminal insert and remove events.
        beforeListener.processEvent(event);
        if (delegateCardListener != null) {
            try {
                delegateCardListener.processEvent(event);
            } catch (Exception e) {
                handleError(CardListener.class, "processEvent", e);
            }
        }
        afterListener.processEvent(event);
    }

    @Override
    public void progressSessionStarted(ProgressSession session) {
        // The four other progress session methods follow the same pattern with
        // delegateProgressSessionListener.
        beforeListener.progressSessionStarted(session);
        if (delegateProgressSessionListener != null) {
            try {
                delegateProgressSessionListener
                        .progressSessionStarted(session);
            } catch (Exception e) {
                handleError(ProgressSessionListener.class,
                        "progressSessionStarted", e);
            }
        }
        afterListener.progressSessionStarted(session);
    }

    @Override
    public void progressSessionStopped(ProgressSession session) {
        beforeListener.progressSessionStopped(session);
        if (delegateProgressSessionListener != null) {
            try {
                delegateProgressSessionListener
                        .progressSessionStopped(session);
            } catch (Exception e) {
                handleError(ProgressSessionListener.class,
                        "progressSessionStopped", e);
            }
        }
        afterListener.progressSessionStopped(session);
    }

    @Override
    public void progressSessionUpdate(ProgressSession session) {
        beforeListener.progressSessionUpdate(session);
        if (delegateProgressSessionListener != null) {
            try {
                delegateProgressSessionListener
                        .progressSessionUpdate(session);
            } catch (Exception e) {
                handleError(ProgressSessionListener.class,
                        "progressSessionUpdate", e);
            }
        }
        afterListener.progressSessionUpdate(session);

    }

    @Override
    public void progressSessionWillStart(ProgressSession session) {
        beforeListener.progressSessionWillStart(session);
        if (delegateProgressSessionListener != null) {
            try {
                delegateProgressSessionListener
                        .progressSessionWillStart(session);
            } catch (Exception e) {
                handleError(ProgressSessionListener.class,
                        "progressSessionWillStart", e);
            }
        }
        afterListener.progressSessionWillStart(session);

    }

    @Override
    public void progressSessionWillStop(ProgressSession session) {
        beforeListener.progressSessionWillStop(session);
        if (delegateProgressSessionListener != null) {
            try {
                delegateProgressSessionListener
                        .progressSessionWillStop(session);
            } catch (Exception e) {
                handleError(ProgressSessionListener.class,
                        "progressSessionWillStop", e);
            }
        }
        afterListener.progressSessionWillStop(session);
    }

    @Override
    public void keyStoreCleanedUp() {
        // The reload delegate is only ever given through a constructor argument, never taken from
        // the stream.
        beforeListener.keyStoreCleanedUp();
        if (delegateReloadListener != null) {
            try {
                delegateReloadListener.keyStoreCleanedUp();
            } catch (Exception e) {
                handleError(ReloadListener.class, "keyStoreCleanedUp", e);
            }
        }
        afterListener.keyStoreCleanedUp();
    }
}
