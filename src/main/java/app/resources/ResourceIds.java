package app.resources;

// String resource ids; entries without a known meaning are named after their hex id.
public abstract class ResourceIds {
    /**
     * Android resource ids pack package, type and entry as 0xPPTTEEEE. Each name here is that id
     * in hex. For example, 0x7f1000ac = 0x7f100000 (2131755008) + 0xac (172) = 2131755180. The
     * values must match the ids in the built resource table. If resources are added or removed and
     * the ids shift, these numbers must be updated by hand, because getString resolves them
     * directly.
     */
    public static int string7f1000ac = 2131755180;
    public static int string7f10013f = 2131755327;
    /**
     * The named entries follow the same scheme. This one is 2131755008 + 530, which is 0x7f100212.
     * The fields are public static but not final, so they are not compile-time constants: they
     * cannot be used as switch case labels, and any code can reassign them.
     */
    public static int forceConnectLabel = 2131755538;
    public static int string7f10028c = 2131755660;
    public static int string7f10032d = 2131755821;
    public static int string7f1000ad = 2131755181;
    public static int string7f100144 = 2131755332;
    public static int configureLabel = 2131755539;
    public static int string7f10028d = 2131755661;
    public static int string7f10032f = 2131755823;
    public static int string7f1000af = 2131755183;
    public static int string7f10015a = 2131755354;
    public static int progressText = 2131755540;
    public static int string7f10028e = 2131755662;
    public static int string7f100334 = 2131755828;
    public static int string7f1000b0 = 2131755184;
    public static int string7f10015e = 2131755358;
    public static int disconnectedText = 2131755541;
    public static int string7f10028f = 2131755663;
    public static int string7f100335 = 2131755829;
    public static int string7f1000c0 = 2131755200;
    public static int string7f10015f = 2131755359;
    public static int connectingText = 2131755542;
    public static int string7f100299 = 2131755673;
    public static int string7f100337 = 2131755831;
    public static int string7f1000c1 = 2131755201;
    public static int string7f100161 = 2131755361;
    /**
     * This entry sits inside the named block. connectingText is 0x216 and kkmTitle is 0x219, so
     * entry 0x217 keeps its hex name.
     */
    public static int string7f100217 = 2131755543;
    public static int string7f10029c = 2131755676;
    public static int string7f100339 = 2131755833;
    public static int string7f1000c2 = 2131755202;
    public static int string7f100163 = 2131755363;
    public static int string7f100218 = 2131755544;
    public static int string7f10029d = 2131755677;
    public static int string7f10033a = 2131755834;
    public static int string7f1000c4 = 2131755204;
    public static int string7f100166 = 2131755366;
    public static int kkmTitle = 2131755545;
    public static int string7f10029e = 2131755678;
    public static int string7f10033c = 2131755836;
    public static int string7f1000c5 = 2131755205;
    public static int string7f100167 = 2131755367;
    public static int string7f10021a = 2131755546;
    public static int string7f10029f = 2131755679;
    public static int string7f10033d = 2131755837;
    public static int string7f1000c6 = 2131755206;
    public static int string7f10016b = 2131755371;
    public static int string7f100220 = 2131755552;
    public static int string7f1002aa = 2131755690;
    public static int string7f10033e = 2131755838;
    public static int string7f1000c7 = 2131755207;
    public static int string7f100170 = 2131755376;
    public static int string7f100222 = 2131755554;
    public static int string7f1002ab = 2131755691;
    public static int string7f10033f = 2131755839;
    public static int string7f1000ca = 2131755210;
    public static int string7f100171 = 2131755377;
    public static int string7f100223 = 2131755555;
    public static int string7f1002b1 = 2131755697;
    public static int string7f10034a = 2131755850;
    public static int string7f1000d3 = 2131755219;
    public static int string7f100177 = 2131755383;
    public static int string7f100224 = 2131755556;
    public static int string7f1002bc = 2131755708;
    public static int string7f10034d = 2131755853;
    public static int string7f1000dc = 2131755228;
    public static int string7f100181 = 2131755393;
    public static int string7f100225 = 2131755557;
    public static int string7f1002ca = 2131755722;
    public static int string7f10034e = 2131755854;
    public static int string7f1000e0 = 2131755232;
    public static int string7f10018b = 2131755403;
    public static int string7f100226 = 2131755558;
    public static int string7f1002be = 2131755710;
    public static int string7f10034f = 2131755855;
    public static int string7f1000e8 = 2131755240;
    public static int string7f10018c = 2131755404;
    public static int string7f100227 = 2131755559;
    public static int string7f1002bf = 2131755711;
    public static int string7f100352 = 2131755858;
    public static int string7f1000e9 = 2131755241;
    public static int string7f10018d = 2131755405;
    public static int string7f100228 = 2131755560;
    public static int string7f1002cf = 2131755727;
    public static int string7f100356 = 2131755862;
    public static int string7f1000ea = 2131755242;
    public static int string7f10018e = 2131755406;
    public static int string7f10022a = 2131755562;
    public static int string7f1002d7 = 2131755735;
    public static int string7f100357 = 2131755863;
    public static int string7f1000ee = 2131755246;
    public static int string7f10018f = 2131755407;
    public static int string7f10022c = 2131755564;
    public static int string7f1002d8 = 2131755736;
    public static int string7f100360 = 2131755872;
    public static int string7f1000ef = 2131755247;
    public static int string7f100190 = 2131755408;
    public static int string7f100236 = 2131755574;
    public static int string7f1002d9 = 2131755737;
    public static int string7f100361 = 2131755873;
    public static int string7f1000f1 = 2131755249;
    public static int string7f100191 = 2131755409;
    public static int string7f100237 = 2131755575;
    public static int string7f1002dd = 2131755741;
    public static int string7f100363 = 2131755875;
    public static int string7f1000f3 = 2131755251;
    public static int string7f100192 = 2131755410;
    public static int string7f100238 = 2131755576;
    public static int string7f1002de = 2131755742;
    public static int string7f100366 = 2131755878;
    public static int string7f1000f7 = 2131755255;
    public static int string7f100193 = 2131755411;
    public static int string7f100239 = 2131755577;
    public static int string7f1002e1 = 2131755745;
    public static int string7f100368 = 2131755880;
    public static int string7f1000f8 = 2131755256;
    public static int string7f100194 = 2131755412;
    public static int string7f10023a = 2131755578;
    public static int string7f1002e2 = 2131755746;
    public static int string7f10036a = 2131755882;
    public static int string7f1000f9 = 2131755257;
    public static int string7f100195 = 2131755413;
    public static int string7f10023b = 2131755579;
    public static int string7f1002e8 = 2131755752;
    public static int string7f1000fa = 2131755258;
    public static int string7f100196 = 2131755414;
    public static int string7f10023d = 2131755581;
    public static int string7f1002ea = 2131755754;
    /**
     * Entries are not in id order. When searching for an id, convert it to hex and look up the
     * name rather than scanning by position.
     */
    public static int string7f100021 = 2131755041;
    public static int string7f1000f6 = 2131755254;
    public static int string7f100197 = 2131755415;
    public static int string7f100241 = 2131755585;
    public static int string7f1002f4 = 2131755764;
    public static int string7f10002d = 2131755053;
    public static int string7f1000fb = 2131755259;
    public static int string7f100198 = 2131755416;
    public static int string7f100249 = 2131755593;
    public static int string7f1002f5 = 2131755765;
    public static int string7f100034 = 2131755060;
    public static int string7f1000fc = 2131755260;
    public static int string7f1001ca = 2131755466;
    public static int string7f10024a = 2131755594;
    public static int string7f1002fb = 2131755771;
    public static int string7f100036 = 2131755062;
    public static int string7f1000fd = 2131755261;
    public static int string7f1001cb = 2131755467;
    public static int string7f100252 = 2131755602;
    public static int string7f100300 = 2131755776;
    public static int string7f100037 = 2131755063;
    public static int string7f1000ff = 2131755263;
    public static int string7f1001e9 = 2131755497;
    public static int string7f100254 = 2131755604;
    public static int string7f100302 = 2131755778;
    public static int string7f100039 = 2131755065;
    public static int string7f100100 = 2131755264;
    public static int string7f1001eb = 2131755499;
    public static int string7f100255 = 2131755605;
    public static int string7f100303 = 2131755779;
    public static int string7f10003a = 2131755066;
    public static int string7f100102 = 2131755266;
    public static int string7f1001ee = 2131755502;
    public static int string7f100256 = 2131755606;
    public static int string7f100304 = 2131755780;
    public static int string7f10003b = 2131755067;
    public static int string7f100103 = 2131755267;
    public static int string7f1001f1 = 2131755505;
    public static int string7f100257 = 2131755607;
    public static int string7f100305 = 2131755781;
    public static int string7f10003c = 2131755068;
    public static int string7f100105 = 2131755269;
    public static int string7f1001f2 = 2131755506;
    public static int string7f100258 = 2131755608;
    public static int string7f100306 = 2131755782;
    public static int string7f100070 = 2131755120;
    public static int string7f100106 = 2131755270;
    public static int string7f1001f3 = 2131755507;
    public static int string7f10025b = 2131755611;
    public static int string7f100307 = 2131755783;
    public static int string7f100075 = 2131755125;
    public static int string7f100107 = 2131755271;
    public static int string7f1001f4 = 2131755508;
    public static int string7f10025f = 2131755615;
    public static int string7f10030a = 2131755786;
    public static int string7f100078 = 2131755128;
    public static int string7f100109 = 2131755273;
    public static int string7f1001f5 = 2131755509;
    public static int string7f100260 = 2131755616;
    public static int string7f10030b = 2131755787;
    public static int string7f10007f = 2131755135;
    public static int string7f100111 = 2131755281;
    public static int string7f1001f6 = 2131755510;
    public static int string7f100261 = 2131755617;
    public static int string7f10030c = 2131755788;
    public static int string7f100080 = 2131755136;
    public static int string7f100112 = 2131755282;
    public static int string7f1001f7 = 2131755511;
    public static int string7f100262 = 2131755618;
    public static int string7f10030d = 2131755789;
    public static int string7f100081 = 2131755137;
    public static int string7f100113 = 2131755283;
    public static int string7f1001f8 = 2131755512;
    public static int string7f100263 = 2131755619;
    public static int string7f10030e = 2131755790;
    public static int string7f100084 = 2131755140;
    public static int string7f100115 = 2131755285;
    public static int string7f1001f9 = 2131755513;
    public static int string7f100264 = 2131755620;
    public static int string7f10030f = 2131755791;
    public static int string7f100087 = 2131755143;
    public static int string7f100117 = 2131755287;
    public static int string7f1001fa = 2131755514;
    public static int string7f100277 = 2131755639;
    public static int string7f100310 = 2131755792;
    public static int string7f100088 = 2131755144;
    public static int string7f100118 = 2131755288;
    public static int string7f1001fb = 2131755515;
    public static int string7f10027c = 2131755644;
    public static int string7f100311 = 2131755793;
    public static int string7f10008c = 2131755148;
    public static int string7f10011e = 2131755294;
    public static int string7f100201 = 2131755521;
    public static int string7f100280 = 2131755648;
    public static int string7f100312 = 2131755794;
    public static int string7f10008d = 2131755149;
    public static int string7f10012a = 2131755306;
    public static int string7f100205 = 2131755525;
    public static int string7f10027f = 2131755647;
    public static int string7f100313 = 2131755795;
    public static int string7f10009d = 2131755165;
    public static int string7f10012f = 2131755311;
    public static int string7f100207 = 2131755527;
    public static int string7f100281 = 2131755649;
    public static int string7f100314 = 2131755796;
    public static int string7f1000a0 = 2131755168;
    public static int string7f100135 = 2131755317;
    public static int string7f100209 = 2131755529;
    public static int string7f100282 = 2131755650;
    public static int string7f100321 = 2131755809;
    public static int string7f1000a1 = 2131755169;
    public static int string7f100137 = 2131755319;
    public static int string7f10020a = 2131755530;
    public static int string7f100283 = 2131755651;
    public static int string7f100329 = 2131755817;
    public static int string7f1000a3 = 2131755171;
    public static int string7f100139 = 2131755321;
    public static int string7f10020d = 2131755533;
    public static int string7f100284 = 2131755652;
    public static int string7f10032a = 2131755818;
    public static int string7f1000a7 = 2131755175;
    public static int string7f10013b = 2131755323;
    /**
     * The named block starts here at 0x7f100210 (disconnectLabel) and 0x7f100211 (connectLabel).
     * It runs without gaps through 0x216, and kkmTitle follows at 0x219.
     */
    public static int connectLabel = 2131755537;
    public static int string7f100285 = 2131755653;
    public static int string7f10032b = 2131755819;
    public static int string7f1000a8 = 2131755176;
    public static int string7f10013c = 2131755324;
    public static int disconnectLabel = 2131755536;
    public static int string7f10028b = 2131755659;
    public static int string7f10032c = 2131755820;
}
