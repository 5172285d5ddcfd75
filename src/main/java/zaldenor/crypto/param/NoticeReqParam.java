/*
 * Mutable request bean with one String property per field of a notice request, each with a getter
 * and setter. Every field starts as an empty string, so a fresh instance returns "" rather than
 * null, while setters store whatever they receive, including null. Field and accessor names line
 * up with ObjectUtil: objectToMap keys are the field names, and mapToObject reaches each field by
 * upper-casing the key's first letter and prefixing set.
 */
package zaldenor.crypto.param;

public class NoticeReqParam {

    /**
     * Initialized to "" like every field here, so objectToMap on an unset instance yields empty
     * strings rather than nulls.
     */
    private String companyCd           = "";          // 기관코드
    private String channelTycd         = "";          // 채널구분_코드
    private String channelNm           = "";          // 채널명
    private String agencyCd            = "";          // 기관코드
    private String serviceTycd         = "";          // Type_코드
    private String telcoTycd           = "";          // 통신사구분_코드
    private String phoneNo             = "";          // 전화번호
    private String userNm              = "";          // 이름
    private String birthday            = "";          // 생년월일
    private String gender              = "";          // 성별
    /**
     * Upper-case field name: objectToMap emits key "CI", and mapToObject turns "CI" into setCI,
     * which matches the setter below.
     */
    private String CI                  = "";          // CI
    private String reqTitle            = "";          // 거래명
    private String reqContent          = "";          // 거래내용
    /**
     * Key "reqCSPhoneNo" maps to setReqCSPhoneNo because only the first letter is upper-cased and
     * the rest keeps its case.
     */
    private String reqCSPhoneNo        = "";          // 고객센터전화번호
    /**
     * Kept as an unparsed String; this class enforces no date format.
     */
    private String reqEndDttm          = "";          // 거래종료일시
    /**
     * The is-prefixed flags are Strings, not booleans, so their accessors are getIsX and setIsX.
     * mapToObject finds them from keys like "isNotification"; a Boolean map value would make the
     * reflective call throw, which mapToObject prints and skips.
     */
    private String isNotification      = "";          // 결과 통보 여부
    private String isUseTss            = "";          // TSS경유여부
    private String isPASSVerify        = "";          // PASS 인증 여부
    private String verifyURL           = "";          // 인증 URL
    private String resultCallbackURL   = "";          // 결과 callback URL
    private String signTargetTycd      = "";          // 문서 유형
    private String signTarget          = "";          // 서명대상
    private String isUserAgreement     = "";          // 사용자 동의 여부
    /**
     * The original-document fields are independent Strings; nothing here checks that they agree
     * with originalTycd or originalFormatCd.
     */
    private String originalInfo        = "";          // 원문 정보
    private String originalTycd        = "";          // 원문 유형
    private String originalURL         = "";          // 원문 파일 URL
    private String originalFormatCd    = "";          // 원문 파일 유형
    private String reqTxId             = "";          // 요청트랜잭션 ID
    private String isDigitalSign       = "";          // 전자 서명 여부
    private String isCombineAuth       = "";          // 결합 인증 여부

    public String getCompanyCd() {
        return companyCd;
    }
    public void setCompanyCd(String companyCd) {
        this.companyCd = companyCd;
    }

    public String getChannelTycd() {
        return channelTycd;
    }
    public void setChannelTycd(String channelTycd) {
        this.channelTycd = channelTycd;
    }

    public String getChannelNm() {
        return channelNm;
    }
    public void setChannelNm(String channelNm) {
        this.channelNm = channelNm;
    }

    public String getAgencyCd() {
        return agencyCd;
    }
    public void setAgencyCd(String agencyCd) {
        this.agencyCd = agencyCd;
    }

    public String getServiceTycd() {
        return serviceTycd;
    }
    public void setServiceTycd(String serviceTycd) {
        this.serviceTycd = serviceTycd;
    }

    public String getTelcoTycd() {
        return telcoTycd;
    }
    public void setTelcoTycd(String telcoTycd) {
        this.telcoTycd = telcoTycd;
    }

    public String getPhoneNo() {
        return phoneNo;
    }
    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getUserNm() {
        return userNm;
    }
    public void setUserNm(String userNm) {
        this.userNm = userNm;
    }

    public String getBirthday() {
        return birthday;
    }
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCI() {
        return CI;
    }
    /**
     * Stores the value as given; null is accepted and replaces the empty-string default.
     */
    public void setCI(String CI) {
        this.CI = CI;
    }

    public String getReqTitle() {
        return reqTitle;
    }
    public void setReqTitle(String reqTitle) {
        this.reqTitle = reqTitle;
    }

    public String getReqContent() {
        return reqContent;
    }
    public void setReqContent(String reqContent) {
        this.reqContent = reqContent;
    }

    public String getReqCSPhoneNo() {
        return reqCSPhoneNo;
    }
    public void setReqCSPhoneNo(String reqCSPhoneNo) {
        this.reqCSPhoneNo = reqCSPhoneNo;
    }

    public String getReqEndDttm() {
        return reqEndDttm;
    }
    public void setReqEndDttm(String reqEndDttm) {
        this.reqEndDttm = reqEndDttm;
    }

    public String getIsNotification() {
        return isNotification;
    }
    public void setIsNotification(String isNotification) {
        this.isNotification = isNotification;
    }

    public String getIsUseTss() {
        return isUseTss;
    }
    public void setIsUseTss(String isUseTss) {
        this.isUseTss = isUseTss;
    }

    /**
     * Accessor names mirror the field spelling, so key "isPASSVerify" resolves to setIsPASSVerify.
     */
    public String getIsPASSVerify() {
        return isPASSVerify;
    }
    public void setIsPASSVerify(String isPASSVerify) {
        this.isPASSVerify = isPASSVerify;
    }

    public String getVerifyURL() {
        return verifyURL;
    }
    public void setVerifyURL(String verifyURL) {
        this.verifyURL = verifyURL;
    }

    public String getResultCallbackURL() {
        return resultCallbackURL;
    }
    public void setResultCallbackURL(String resultCallbackURL) {
        this.resultCallbackURL = resultCallbackURL;
    }

    public String getSignTargetTycd() {
        return signTargetTycd;
    }
    public void setSignTargetTycd(String signTargetTycd) {
        this.signTargetTycd = signTargetTycd;
    }

    public String getSignTarget() {
        return signTarget;
    }
    public void setSignTarget(String signTarget) {
        this.signTarget = signTarget;
    }

    public String getIsUserAgreement() {
        return isUserAgreement;
    }
    public void setIsUserAgreement(String isUserAgreement) {
        this.isUserAgreement = isUserAgreement;
    }

    public String getOriginalInfo() {
        return originalInfo;
    }
    public void setOriginalInfo(String originalInfo) {
        this.originalInfo = originalInfo;
    }

    public String getOriginalTycd() {
        return originalTycd;
    }
    public void setOriginalTycd(String originalTycd) {
        this.originalTycd = originalTycd;
    }

    public String getOriginalURL() {
        return originalURL;
    }
    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }

    public String getOriginalFormatCd() {
        return originalFormatCd;
    }
    public void setOriginalFormatCd(String originalFormatCd) {
        this.originalFormatCd = originalFormatCd;
    }

    /**
     * Has no generated default; unless a caller sets it, it stays "".
     */
    public String getReqTxId() {
        return reqTxId;
    }
    public void setReqTxId(String reqTxId) {
        this.reqTxId = reqTxId;
    }

    public String getIsDigitalSign() {
        return isDigitalSign;
    }
    public void setIsDigitalSign(String isDigitalSign) {
        this.isDigitalSign = isDigitalSign;
    }

    public String getIsCombineAuth() {
        return isCombineAuth;
    }
    /**
     * Last property; like the others it has no validation, so any string, including null, is
     * stored.
     */
    public void setIsCombineAuth(String isCombineAuth) {
        this.isCombineAuth = isCombineAuth;
    }
}
