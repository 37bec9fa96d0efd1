/*
 * Represents a file on a card that can be linked to a key on the same card by a numeric key ID,
 * and to certificate info; both links are resolved only when first asked for. Every constructor
 * chains down to the last one, which fills in NO_LOCK, the TRANSPARENT type, key ID -1 and null
 * info as defaults. getKey looks the key up through the card and caches it, getInfo falls back to
 * that key's info when none was given, and getCertificateBag reads through getInfo. The stateful
 * methods hold this instance's monitor and return null or false once the object is disposed, and
 * disposeInt resets the cached key, the info and the key ID.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.gov2.jca_provider.OCFCertificateBag;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.AbstractCardObject;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;

import iso.std.iso_iec._24727.tech.schema.DataSetInfoType;

public class CardFileImpl extends AbstractCardObject<FileEntry, DataSetInfoType> implements CardFile {	
	
	/**
	 * Certificate info given at construction or copied from the linked key by getInfo; null means
	 * it is not known yet.
	 */
	private OCFCertificateInfo info = null;
	private CardKey key = null;
	/**
	 * ID passed to the card's key lookup; -1 is the default whenever a constructor does not supply
	 * one.
	 */
	private long keyID = -1;


	public CardFileImpl(String name, final long id, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(NO_LOCK,name,id,innerObject,cardID, parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }
	
	public CardFileImpl(final Object lock, String name, final long id, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(
				lock,
				name,
				id,
	            CardFileTypeEnum.TRANSPARENT.getType(),
	            innerObject, 
	            cardID, 
	            parentApplicationID, 
	            terminalID, 
	            slotID, 
	            cs, 
	            cardRegistry);
    }
	public CardFileImpl(String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(NO_LOCK,name,id,type,innerObject,cardID,parentApplicationID, terminalID, slotID, cs, cardRegistry);
    }
	public CardFileImpl(final Object lock, String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry) {
		this(
				lock,
				name,
				id,
	            type,
	            innerObject, 
	            cardID, 
	            parentApplicationID, 
	            terminalID, 
	            slotID, 
	            cs, 
	            cardRegistry,
	            -1);
    }
	
	public CardFileImpl(final Object lock, String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry, final long keyID) {
		this(
				lock,
				name,
				id,
	            type,
	            innerObject, 
	            cardID, 
	            parentApplicationID, 
	            terminalID, 
	            slotID, 
	            cs, 
	            cardRegistry,
	            keyID,
	            null);
    }
	
	/**
	 * Lock and card coordinates go to AbstractCardObject, while keyID and info stay local and are
	 * only resolved when a getter first needs them.
	 */
	public CardFileImpl(final Object lock, String name, final long id, final Type type, FileEntry innerObject, final long cardID, final long parentApplicationID, final long terminalID, final int slotID, GovCS cs, final CardRegistry cardRegistry, final long keyID, OCFCertificateInfo info) {
		super(lock,name,id,type,innerObject,cardID,parentApplicationID,terminalID, slotID, cs, cardRegistry);

		this.keyID = keyID;
		this.info = info;
	}
	
	
	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardFile#getInfo()
	 */
	public OCFCertificateInfo getInfo() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// When getKey yields null, info stays null and the lookup runs again on the next call.
			if (info == null) {
				CardKey key = getKey();
				if (key != null)
					info = key.getInfo();
			}
			return info;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.dalrefen.gov2.jca_provider.ocf.model.CardFile#getKey()
	 */
	public CardKey getKey() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// A null lookup result is not cached, so each later call asks the card again with the
			// same keyID.
			if (key == null)
				key = super.getCard().getKeyByID(keyID, 1);		
			return key;
		}
	}
	
	public FileReference getAbsolutePath() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// Reads the field directly rather than calling getInfo, so info inherited from the key
			// is seen only after getInfo has run.
			if (info != null)
				return info.getFile();
			return null;
		}
	}

	public String getContentType() {
		return null;
	}

	public FileEntry getEntry() {
		return super.getInnerObject();
	}

	@Override
	protected boolean disposeInt() {
		synchronized (this) {
			// Returns false if already disposed; otherwise it drops the cached key and info and
			// puts keyID back to -1.
			if (super.isDisposed()) return false;
						
			info = null;
			key = null;
			keyID = -1;
			
			return true;
		}
	}
	
	public boolean isCertInfo() {
		synchronized (this) {
			if (super.isDisposed()) return false;
			if (key == null) {
				getKey();
			}
			// True when no key resolves, or when the key's info is a different object from this
			// file's info (a reference compare); once getInfo has copied the key's info into this
			// file, both are the same reference and the file counts as key info instead.
			return (key == null || key.getInfo() != info);
		}
	}
	public boolean isKeyInfo() {
		synchronized (this) {
			if (super.isDisposed()) return false;
			// Re-enters isCertInfo under the same monitor, which works because Java monitors are
			// reentrant.
			return !isCertInfo();
		}
	}
	public OCFCertificateBag getCertificateBag() {
		synchronized (this) {
			if (super.isDisposed()) return null;
			// Goes through getInfo rather than the field, so a file built without info can still
			// reach the bag of its linked key.
			OCFCertificateInfo certificateInfo = getInfo();
			if (certificateInfo == null) return null;
			return certificateInfo.getCertificateBag();
		}
	}
	
	
}
