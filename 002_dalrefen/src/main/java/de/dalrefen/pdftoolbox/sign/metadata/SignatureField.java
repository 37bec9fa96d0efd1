package de.dalrefen.pdftoolbox.sign.metadata;

/**
 * A signature field of a PDF page: name, page, position (measured from the top left corner of
 * the crop box) and whether it may take a new signature.
 */
public class SignatureField {

    private final Rectangle size;

    private String fieldName;

    private int pageNo;

    private boolean usableForSigning;

    public SignatureField(float x, float y, float width, float height) {
        this.size = new Rectangle(x, y, width, height);
    }

    public Rectangle getSize() {
        return size;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isUsableForSigning() {
        return usableForSigning;
    }

    public void setUsableForSigning(boolean usableForSigning) {
        this.usableForSigning = usableForSigning;
    }
}
