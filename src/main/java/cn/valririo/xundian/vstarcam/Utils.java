/*
 * Picks a fixed initialization string for a device UID by matching its first four letters,
 * case-insensitively, against a chain of known prefixes; a UID with no listed prefix yields an
 * empty string.
 */
package cn.valririo.xundian.vstarcam;

/**
 * @Desc 根据设备uid前缀获取PPPP初始化字符串
 */
public class Utils {

    /**
     * A null uid throws NullPointerException at toLowerCase, while an empty uid matches no prefix
     * and returns "".
     */
    public static String getPPPPString(String uid) {
        String pppp = "";
        // Lowercasing lets mixed-case UIDs match: for example, "VSTC123456" becomes "vstc123456"
        // and takes the vstb/vstc branch.
        String ppppUid = uid.toLowerCase();
        // Each tested prefix is a distinct four-character string, so at most one branch can match
        // and the order of the branches does not change the result.
        if (ppppUid.startsWith("vsta")) {
            pppp = "EFGFFBBOKAIEGHJAEDHJFEEOHMNGDCNJCDFKAKHLEBJHKEKMCAFCDLLLHAOCJPPMBHMNOMCJKGJEBGGHJHIOMFBDNPKNFEGCEGCBGCALMFOHBCGMFK";
        } else if (ppppUid.startsWith("vstd")) {
            pppp = "HZLXSXIALKHYEIEJHUASLMHWEESUEKAUIHPHSWAOSTEMENSQPDLRLNPAPEPGEPERIBLQLKHXELEHHULOEGIAEEHYEIEK-$$";
        } else if (ppppUid.startsWith("vstf")) {
            pppp = "HZLXEJIALKHYATPCHULNSVLMEELSHWIHPFIBAOHXIDICSQEHENEKPAARSTELERPDLNEPLKEILPHUHXHZEJEEEHEGEM-$$";
        } else if (ppppUid.startsWith("vste")) {
            pppp = "EEGDFHBAKKIOGNJHEGHMFEEDGLNOHJMPHAFPBEDLADILKEKPDLBDDNPOHKKCIFKJBNNNKLCPPPNDBFDL";
        } else if (ppppUid.startsWith("pisr")) {
            // This branch yields the same constant as the "vsta" branch.
            pppp = "EFGFFBBOKAIEGHJAEDHJFEEOHMNGDCNJCDFKAKHLEBJHKEKMCAFCDLLLHAOCJPPMBHMNOMCJKGJEBGGHJHIOMFBDNPKNFEGCEGCBGCALMFOHBCGMFK";
        } else if (ppppUid.startsWith("vstg")) {
            pppp = "EEGDFHBOKCIGGFJPECHIFNEBGJNLHOMIHEFJBADPAGJELNKJDKANCBPJGHLAIALAADMDKPDGOENEBECCIK:vstarcam2018";
        } else if (ppppUid.startsWith("vsth")) {
            pppp = "EEGDFHBLKGJIGEJLEKGOFMEDHAMHHJNAGGFABMCOBGJOLHLJDFAFCPPHGILKIKLMANNHKEDKOINIBNCPJOMK:vstarcam2018";
        } else if (ppppUid.startsWith("vstb") || ppppUid.startsWith("vstc")) {
            pppp = "ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL";
        } else if (ppppUid.startsWith("vstj")) {
            pppp = "EEGDFHBLKGJIGEJNEOHEFBEIGANCHHMBHIFEAHDEAMJCKCKJDJAFDDPPHLKJIHLMBENHKDCHPHNJBODA:vstarcam2019";
        } else if (ppppUid.startsWith("vstk")) {
            pppp = "EBGDEJBJKGJFGJJBEFHPFCEKHGNMHNNMHMFFBICPAJJNLDLLDHACCNONGLLPJGLKANMJLDDHODMEBOCIJEMA:vstarcam2019";
        } else if (ppppUid.startsWith("vstm")) {
            pppp = "EBGEEOBOKHJNHGJGEAGAEPEPHDMGHINBGIECBBCBBJIKLKLCCDBBCFODHLKLJJKPBOMELECKPNMNAICEJCNNJH:vstarcam2019";
        } else if (ppppUid.startsWith("vstn")) {
            pppp = "EEGDFHBBKBIFGAIAFGHDFLFJGJNIGEMOHFFPAMDMAAIIKBKNCDBDDMOGHLKCJCKFBFMPLMCBPEMG:vstarcam2019";
        } else if (ppppUid.startsWith("vstl")) {
            pppp = "EEGDFHBLKGJIGEJIEIGNFPEEHGNMHPNBGOFIBECEBLJDLMLGDKAPCNPFGOLLJFLJAOMKLBDFOGMAAFCJJPNFJP:vstarcam2019";
        } else if (ppppUid.startsWith("vstp")) {
            pppp = "EEGDFHBLKGJIGEJLEIGJFLENHLNBHCNMGAFGBNCOAIJMLKKODNALCCPKGBLHJLLHAHMBKNDFOGNGBDCIJFMB:vstarcam2019";
        } else {
            // An unlisted prefix returns here at once instead of reaching the shared return below.
            return "";
        }
        return pppp;
    }
}
