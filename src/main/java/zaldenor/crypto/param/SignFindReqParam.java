/*
 * Mutable request bean of seven String fields: two transaction IDs and five targetQuery_ fields
 * describing the user to look up, each with a plain getter and setter and a "" default.
 */
package zaldenor.crypto.param;

public class SignFindReqParam {

    /**
     * The "" default means an unset ID reads as empty rather than null.
     */
    private String paycoTransactionId                = "";          // PAYCO 거래 ID
    private String clientTransactionId               = "";          // 가맹점 거래 ID
    /**
     * Underscore names survive ObjectUtil round trips: key "targetQuery_typeCode" becomes
     * setTargetQuery_typeCode, since only the first letter is upper-cased.
     */
    private String targetQuery_typeCode              = "";          // 조회 대상 유형 코드
    private String targetQuery_ci                    = "";          // 사용자 CI값
    private String targetQuery_name                  = "";          // 사용자명
    private String targetQuery_birthday              = "";          // 사용자 생년월일
    private String targetQuery_cellphoneNumber       = "";          // 사용자 CELLPHONE_NUMBER

    public String getPaycoTransactionId() {
        return paycoTransactionId;
    }
    public void setPaycoTransactionId(String paycoTransactionId) {
        this.paycoTransactionId = paycoTransactionId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }
    public void setClientTransactionId(String clientTransactionId) {
        this.clientTransactionId = clientTransactionId;
    }

    public String getTargetQuery_typeCode() {
        return targetQuery_typeCode;
    }
    public void setTargetQuery_typeCode(String targetQuery_typeCode) {
        this.targetQuery_typeCode = targetQuery_typeCode;
    }

    public String getTargetQuery_ci() {
        return targetQuery_ci;
    }
    public void setTargetQuery_ci(String targetQuery_ci) {
        this.targetQuery_ci = targetQuery_ci;
    }

    public String getTargetQuery_name() {
        return targetQuery_name;
    }
    public void setTargetQuery_name(String targetQuery_name) {
        this.targetQuery_name = targetQuery_name;
    }

    public String getTargetQuery_birthday() {
        return targetQuery_birthday;
    }
    public void setTargetQuery_birthday(String targetQuery_birthday) {
        this.targetQuery_birthday = targetQuery_birthday;
    }

    public String getTargetQuery_cellphoneNumber() {
        return targetQuery_cellphoneNumber;
    }
    /**
     * Stores the value as given, null included; no phone-number format is checked.
     */
    public void setTargetQuery_cellphoneNumber(String targetQuery_cellphoneNumber) {
        this.targetQuery_cellphoneNumber = targetQuery_cellphoneNumber;
    }
}
