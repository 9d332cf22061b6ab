/*
 * Builds an in-memory lookup table of ISO 3166-1 country codes and converts a country code given
 * as text. The constructor passes each entry (numeric code, alpha-3 code, alpha-2 code, English
 * short name) to register, which fills four hash maps at once. All maps are therefore complete as
 * soon as an instance exists. toAlpha3 then reads alpha3ToAlpha2 to turn a three-letter input into
 * its two-letter form. Other inputs pass through uppercased.
 */
package com.zaldedor.fphiselphidwidgetcore;

import java.util.HashMap;
import java.util.Locale;

public class CountryCodes {

    /**
     * Keys are the uppercase two-letter codes exactly as registered, e.g. "DE" maps to "DEU".
     */
    private final HashMap<String, String> alpha2ToAlpha3 = new HashMap<>();
    /**
     * Inverse of alpha2ToAlpha3 and the map toAlpha3 reads, e.g. "DEU" maps to "DE"; a lookup only
     * matches an uppercase key.
     */
    private final HashMap<String, String> alpha3ToAlpha2 = new HashMap<>();
    /**
     * Names are stored verbatim, including qualifiers such as "(the)" and bracketed alternates, so
     * they are not plain country names for display or matching.
     */
    private final HashMap<String, String> alpha3ToName = new HashMap<>();
    /**
     * Numeric codes are boxed ints, so leading zeros are lost: Afghanistan is stored as 4, not
     * "004", and any three-digit text form must be padded by whoever formats it.
     */
    private final HashMap<String, Integer> alpha3ToNumeric = new HashMap<>();
    /**
     * Package-private, so only classes in this package can build a table, and every instance
     * repeats the whole registration. Entries are listed by ascending numeric code, not
     * alphabetically. A new entry should go at its numeric position, and a code registered twice
     * is overwritten by the later line in each map.
     */
    CountryCodes() {
        // Arguments go numeric, alpha-3, alpha-2, name; both codes are plain strings, so swapping
        // them still compiles but would store "AF" as an alpha-3 key and "AFG" as an alpha-2 key.
        register( 4,"AFG","AF","Afghanistan");
        register( 8,"ALB","AL","Albania");
        register( 10,"ATA","AQ","Antarctica");
        register( 12,"DZA","DZ","Algeria");
        register( 16,"ASM","AS","American Samoa");
        register( 20,"AND","AD","Andorra");
        register( 24,"AGO","AO","Angola");
        register( 28,"ATG","AG","Antigua and Barbuda");
        register( 31,"AZE","AZ","Azerbaijan");
        register( 32,"ARG","AR","Argentina");
        register( 36,"AUS","AU","Australia");
        register( 40,"AUT","AT","Austria");
        register( 44,"BHS","BS","Bahamas (the)");
        register( 48,"BHR","BH","Bahrain");
        register( 50,"BGD","BD","Bangladesh");
        register( 51,"ARM","AM","Armenia");
        register( 52,"BRB","BB","Barbados");
        register( 56,"BEL","BE","Belgium");
        register( 60,"BMU","BM","Bermuda");
        register( 64,"BTN","BT","Bhutan");
        register( 68,"BOL","BO","Bolivia (Plurinational State of)");
        register( 70,"BIH","BA","Bosnia and Herzegovina");
        register( 72,"BWA","BW","Botswana");
        register( 74,"BVT","BV","Bouvet Island");
        register( 76,"BRA","BR","Brazil");
        register( 84,"BLZ","BZ","Belize");
        register( 86,"IOT","IO","British Indian Ocean Territory (the)");
        register( 90,"SLB","SB","Solomon Islands");
        register( 92,"VGB","VG","Virgin Islands (British)");
        register( 96,"BRN","BN","Brunei Darussalam");
        register(100,"BGR","BG","Bulgaria");
        register(104,"MMR","MM","Myanmar");
        register(108,"BDI","BI","Burundi");
        register(112,"BLR","BY","Belarus");
        register(116,"KHM","KH","Cambodia");
        register(120,"CMR","CM","Cameroon");
        register(124,"CAN","CA","Canada");
        register(132,"CPV","CV","Cabo Verde");
        // The alpha-2 code cannot be derived from the alpha-3 letters: "CYM" pairs with "KY" here,
        // as "COM" does with "KM" and "SRB" with "RS", so each pair must be copied exactly as
        // listed.
        register(136,"CYM","KY","Cayman Islands (the)");
        register(140,"CAF","CF","Central African Republic (the)");
        register(144,"LKA","LK","Sri Lanka");
        register(148,"TCD","TD","Chad");
        register(152,"CHL","CL","Chile");
        register(156,"CHN","CN","China");
        register(158,"TWN","TW","Taiwan (Province of China)");
        register(162,"CXR","CX","Christmas Island");
        register(166,"CCK","CC","Cocos (Keeling) Islands (the)");
        register(170,"COL","CO","Colombia");
        register(174,"COM","KM","Comoros (the)");
        register(175,"MYT","YT","Mayotte");
        register(178,"COG","CG","Congo (the)");
        register(180,"COD","CD","Congo (the Democratic Republic of the)");
        register(184,"COK","CK","Cook Islands (the)");
        register(188,"CRI","CR","Costa Rica");
        register(191,"HRV","HR","Croatia");
        register(192,"CUB","CU","Cuba");
        register(196,"CYP","CY","Cyprus");
        register(203,"CZE","CZ","Czechia");
        register(204,"BEN","BJ","Benin");
        register(208,"DNK","DK","Denmark");
        register(212,"DMA","DM","Dominica");
        register(214,"DOM","DO","Dominican Republic (the)");
        register(218,"ECU","EC","Ecuador");
        register(222,"SLV","SV","El Salvador");
        register(226,"GNQ","GQ","Equatorial Guinea");
        register(231,"ETH","ET","Ethiopia");
        register(232,"ERI","ER","Eritrea");
        register(233,"EST","EE","Estonia");
        register(234,"FRO","FO","Faroe Islands (the)");
        register(238,"FLK","FK","Falkland Islands (the) [Malvinas]");
        register(239,"SGS","GS","South Georgia and the South Sandwich Islands");
        register(242,"FJI","FJ","Fiji");
        register(246,"FIN","FI","Finland");
        // Names with non-ASCII letters, such as "Åland" here and "Côte d'Ivoire", "Curaçao" and
        // "Réunion" below, keep those characters only if the source is compiled with the encoding
        // it was saved in.
        register(248,"ALA","AX","Åland Islands");
        register(250,"FRA","FR","France");
        register(254,"GUF","GF","French Guiana");
        register(258,"PYF","PF","French Polynesia");
        register(260,"ATF","TF","French Southern Territories (the)");
        register(262,"DJI","DJ","Djibouti");
        register(266,"GAB","GA","Gabon");
        register(268,"GEO","GE","Georgia");
        register(270,"GMB","GM","Gambia (the)");
        register(275,"PSE","PS","Palestine (State of)");
        register(276,"DEU","DE","Germany");
        register(288,"GHA","GH","Ghana");
        register(292,"GIB","GI","Gibraltar");
        register(296,"KIR","KI","Kiribati");
        register(300,"GRC","GR","Greece");
        register(304,"GRL","GL","Greenland");
        register(308,"GRD","GD","Grenada");
        register(312,"GLP","GP","Guadeloupe");
        register(316,"GUM","GU","Guam");
        register(320,"GTM","GT","Guatemala");
        register(324,"GIN","GN","Guinea");
        register(328,"GUY","GY","Guyana");
        register(332,"HTI","HT","Haiti");
        register(334,"HMD","HM","Heard Island and McDonald Islands");
        register(336,"VAT","VA","Holy See (the)");
        register(340,"HND","HN","Honduras");
        register(344,"HKG","HK","Hong Kong");
        register(348,"HUN","HU","Hungary");
        register(352,"ISL","IS","Iceland");
        register(356,"IND","IN","India");
        register(360,"IDN","ID","Indonesia");
        register(364,"IRN","IR","Iran (Islamic Republic of)");
        register(368,"IRQ","IQ","Iraq");
        register(372,"IRL","IE","Ireland");
        register(376,"ISR","IL","Israel");
        register(380,"ITA","IT","Italy");
        register(384,"CIV","CI","Côte d'Ivoire");
        register(388,"JAM","JM","Jamaica");
        register(392,"JPN","JP","Japan");
        register(398,"KAZ","KZ","Kazakhstan");
        register(400,"JOR","JO","Jordan");
        register(404,"KEN","KE","Kenya");
        register(408,"PRK","KP","Korea (the Democratic People's Republic of)");
        register(410,"KOR","KR","Korea (the Republic of)");
        register(414,"KWT","KW","Kuwait");
        register(417,"KGZ","KG","Kyrgyzstan");
        register(418,"LAO","LA","Lao People's Democratic Republic (the)");
        register(422,"LBN","LB","Lebanon");
        register(426,"LSO","LS","Lesotho");
        register(428,"LVA","LV","Latvia");
        register(430,"LBR","LR","Liberia");
        register(434,"LBY","LY","Libya");
        register(438,"LIE","LI","Liechtenstein");
        register(440,"LTU","LT","Lithuania");
        register(442,"LUX","LU","Luxembourg");
        register(446,"MAC","MO","Macao");
        register(450,"MDG","MG","Madagascar");
        register(454,"MWI","MW","Malawi");
        register(458,"MYS","MY","Malaysia");
        register(462,"MDV","MV","Maldives");
        register(466,"MLI","ML","Mali");
        register(470,"MLT","MT","Malta");
        register(474,"MTQ","MQ","Martinique");
        register(478,"MRT","MR","Mauritania");
        register(480,"MUS","MU","Mauritius");
        register(484,"MEX","MX","Mexico");
        register(492,"MCO","MC","Monaco");
        register(496,"MNG","MN","Mongolia");
        register(498,"MDA","MD","Moldova (the Republic of)");
        register(499,"MNE","ME","Montenegro");
        register(500,"MSR","MS","Montserrat");
        register(504,"MAR","MA","Morocco");
        register(508,"MOZ","MZ","Mozambique");
        register(512,"OMN","OM","Oman");
        register(516,"NAM","NA","Namibia");
        register(520,"NRU","NR","Nauru");
        register(524,"NPL","NP","Nepal");
        register(528,"NLD","NL","Netherlands (the)");
        // Numeric codes are not contiguous (528 is followed by 531), so a numeric value cannot
        // serve as an index into a dense array built from this list.
        register(531,"CUW","CW","Curaçao");
        register(533,"ABW","AW","Aruba");
        register(534,"SXM","SX","Sint Maarten (Dutch part)");
        register(535,"BES","BQ","Bonaire, Sint Eustatius and Saba");
        register(540,"NCL","NC","New Caledonia");
        register(548,"VUT","VU","Vanuatu");
        register(554,"NZL","NZ","New Zealand");
        register(558,"NIC","NI","Nicaragua");
        register(562,"NER","NE","Niger (the)");
        register(566,"NGA","NG","Nigeria");
        register(570,"NIU","NU","Niue");
        register(574,"NFK","NF","Norfolk Island");
        register(578,"NOR","NO","Norway");
        register(580,"MNP","MP","Northern Mariana Islands (the)");
        register(581,"UMI","UM","United States Minor Outlying Islands (the)");
        register(583,"FSM","FM","Micronesia (Federated States of)");
        register(584,"MHL","MH","Marshall Islands (the)");
        register(585,"PLW","PW","Palau");
        register(586,"PAK","PK","Pakistan");
        register(591,"PAN","PA","Panama");
        register(598,"PNG","PG","Papua New Guinea");
        register(600,"PRY","PY","Paraguay");
        register(604,"PER","PE","Peru");
        register(608,"PHL","PH","Philippines (the)");
        register(612,"PCN","PN","Pitcairn");
        register(616,"POL","PL","Poland");
        register(620,"PRT","PT","Portugal");
        register(624,"GNB","GW","Guinea-Bissau");
        register(626,"TLS","TL","Timor-Leste");
        register(630,"PRI","PR","Puerto Rico");
        register(634,"QAT","QA","Qatar");
        register(638,"REU","RE","Réunion");
        register(642,"ROU","RO","Romania");
        register(643,"RUS","RU","Russian Federation (the)");
        register(646,"RWA","RW","Rwanda");
        register(652,"BLM","BL","Saint Barthélemy");
        register(654,"SHN","SH","Saint Helena, Ascension and Tristan da Cunha");
        register(659,"KNA","KN","Saint Kitts and Nevis");
        register(660,"AIA","AI","Anguilla");
        register(662,"LCA","LC","Saint Lucia");
        register(663,"MAF","MF","Saint Martin (French part)");
        register(666,"SPM","PM","Saint Pierre and Miquelon");
        register(670,"VCT","VC","Saint Vincent and the Grenadines");
        register(674,"SMR","SM","San Marino");
        register(678,"STP","ST","Sao Tome and Principe");
        register(682,"SAU","SA","Saudi Arabia");
        register(686,"SEN","SN","Senegal");
        register(688,"SRB","RS","Serbia");
        register(690,"SYC","SC","Seychelles");
        register(694,"SLE","SL","Sierra Leone");
        register(702,"SGP","SG","Singapore");
        register(703,"SVK","SK","Slovakia");
        register(704,"VNM","VN","Viet Nam");
        register(705,"SVN","SI","Slovenia");
        register(706,"SOM","SO","Somalia");
        register(710,"ZAF","ZA","South Africa");
        register(716,"ZWE","ZW","Zimbabwe");
        register(724,"ESP","ES","Spain");
        register(728,"SSD","SS","South Sudan");
        register(729,"SDN","SD","Sudan (the)");
        register(732,"ESH","EH","Western Sahara");
        register(740,"SUR","SR","Suriname");
        register(744,"SJM","SJ","Svalbard and Jan Mayen");
        register(748,"SWZ","SZ","Eswatini");
        register(752,"SWE","SE","Sweden");
        register(756,"CHE","CH","Switzerland");
        register(760,"SYR","SY","Syrian Arab Republic");
        register(762,"TJK","TJ","Tajikistan");
        register(764,"THA","TH","Thailand");
        register(768,"TGO","TG","Togo");
        register(772,"TKL","TK","Tokelau");
        register(776,"TON","TO","Tonga");
        register(780,"TTO","TT","Trinidad and Tobago");
        register(784,"ARE","AE","United Arab Emirates (the)");
        register(788,"TUN","TN","Tunisia");
        register(792,"TUR","TR","Turkey");
        register(795,"TKM","TM","Turkmenistan");
        register(796,"TCA","TC","Turks and Caicos Islands (the)");
        register(798,"TUV","TV","Tuvalu");
        register(800,"UGA","UG","Uganda");
        register(804,"UKR","UA","Ukraine");
        register(807,"MKD","MK","Republic of North Macedonia");
        register(818,"EGY","EG","Egypt");
        register(826,"GBR","GB","United Kingdom of Great Britain and Northern Ireland (the)");
        register(831,"GGY","GG","Guernsey");
        register(832,"JEY","JE","Jersey");
        register(833,"IMN","IM","Isle of Man");
        register(834,"TZA","TZ","Tanzania (United Republic of)");
        register(840,"USA","US","United States of America (the)");
        register(850,"VIR","VI","Virgin Islands (U.S.)");
        register(854,"BFA","BF","Burkina Faso");
        register(858,"URY","UY","Uruguay");
        register(860,"UZB","UZ","Uzbekistan");
        register(862,"VEN","VE","Venezuela (Bolivarian Republic of)");
        register(876,"WLF","WF","Wallis and Futuna");
        register(882,"WSM","WS","Samoa");
        register(887,"YEM","YE","Yemen");
        // Last entry; once the constructor returns, nothing in this class writes to the maps
        // again, so the table is fixed for the instance's lifetime.
        register(894,"ZMB","ZM","Zambia");
    }

    /**
     * Fills all four maps from one entry so they stay consistent with each other. HashMap.put
     * replaces an existing value, so a repeated key keeps only the last registration. For example,
     * registering "DE" twice leaves alpha2ToAlpha3 pointing at the second alpha-3 code. Keys are
     * stored as passed, with no case change, so entries must be uppercase to match lookups that
     * uppercase their input.
     */
    private void register(int numeric, String alpha3, String alpha2, String englishShortName) {
        alpha2ToAlpha3.put(alpha2, alpha3);
        alpha3ToAlpha2.put(alpha3, alpha2);
        alpha3ToName.put(alpha3, englishShortName);
        alpha3ToNumeric.put(alpha3, numeric);
    }

    /**
     * Uppercases the code and, for three-character input, returns the matching two-letter code
     * from alpha3ToAlpha2: "deu" gives "DE", while an unregistered "xyz" gives null. A two-letter
     * "de" comes back as "DE" with no table check, so an unknown two-letter code is never rejected
     * here.
     */
    public String toAlpha3(String aco) {
        // Null input returns null instead of throwing.
        if (aco == null) {
            return null;
        }
        // Locale.ROOT keeps case mapping independent of the device language; under a Turkish
        // default locale "ita" would become "İTA" and miss the "ITA" key.
        aco = aco.toUpperCase(Locale.ROOT);
        // Length is counted in chars after uppercasing; only exactly three selects the table
        // lookup.
        if (aco.length() == 3) {
            return alpha3ToAlpha2.get(aco);
        } else {
            // Any other length is returned uppercased but otherwise unchanged, so callers cannot
            // tell a known code from an unknown one on this branch.
            return aco;
        }
    }
}
