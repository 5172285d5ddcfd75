/*
 * Mutable request bean for a signing request. It holds the channel, transaction ID, expiry and
 * user IP, the sign_ fields describing what is shown and signed, and the targetQuery_ fields
 * identifying the user. Every field defaults to "", each has a plain getter and setter, and the
 * names follow the pattern ObjectUtil uses, so objectToMap and mapToObject convert it both ways.
 */
package zaldenor.crypto.param;

public class SignReqParam {

    private String requestChannelCode                 = "";           // Channel 구분 코드
    private String clientTransactionId                = "";           // 거래 ID
    /**
     * Expiry is kept as an unparsed String; this class enforces no date format.
     */
    private String expirationYmdt                     = "";           // 서명 요청 유효 일시
    private String userIp                             = "";           // 사용자 IP
    /**
     * For key "sign_title", mapToObject looks for setSign_title, which exists below because the
     * accessors keep the underscore.
     */
    private String sign_title                         = "";           // 서명 요청 title
    private String sign_contents                      = "";           // 서명 요청 내용
    /**
     * Type codes are free-form Strings; nothing here restricts them to a set of values.
     */
    private String sign_contentsTypeCode              = "";           // 서명 대상 contents의 타입
    private String sign_contentsViewTypeCode          = "";           // 서명 대상 contents 표시 타입
    /**
     * Uses the same targetQuery_ names as SignFindReqParam, so a map from objectToMap on one can
     * fill those fields of the other through mapToObject.
     */
    private String targetQuery_typeCode               = "";           // 조회 대상 유형 코드
    private String targetQuery_ci                     = "";           // CI값
    private String targetQuery_name                   = "";           // 이름
    private String targetQuery_birthday               = "";           // 생년월일
    private String targetQuery_cellphoneNumber        = "";           // 휴대전화번호

    /**
     * Plain accessors with no validation; the same holds for every property below.
     */
    public String getRequestChannelCode() {
        return requestChannelCode;
    }
    public void setRequestChannelCode(String requestChannelCode) {
        this.requestChannelCode = requestChannelCode;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }
    public void setClientTransactionId(String clientTransactionId) {
        this.clientTransactionId = clientTransactionId;
    }

    public String getExpirationYmdt() {
        return expirationYmdt;
    }
    public void setExpirationYmdt(String expirationYmdt) {
        this.expirationYmdt = expirationYmdt;
    }

    public String getUserIp() {
        return userIp;
    }
    /**
     * Any string is accepted; no address format is checked.
     */
    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getSign_title() {
        return sign_title;
    }
    public void setSign_title(String sign_title) {
        this.sign_title = sign_title;
    }

    public String getSign_contents() {
        return sign_contents;
    }
    public void setSign_contents(String sign_contents) {
        this.sign_contents = sign_contents;
    }

    public String getSign_contentsTypeCode() {
        return sign_contentsTypeCode;
    }
    public void setSign_contentsTypeCode(String sign_contentsTypeCode) {
        this.sign_contentsTypeCode = sign_contentsTypeCode;
    }

    public String getSign_contentsViewTypeCode() {
        return sign_contentsViewTypeCode;
    }
    public void setSign_contentsViewTypeCode(String sign_contentsViewTypeCode) {
        this.sign_contentsViewTypeCode = sign_contentsViewTypeCode;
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
     * Stores the value as given; null replaces the "" default.
     */
    public void setTargetQuery_cellphoneNumber(String targetQuery_cellphoneNumber) {
        this.targetQuery_cellphoneNumber = targetQuery_cellphoneNumber;
    }
}
