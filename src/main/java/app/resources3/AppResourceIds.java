/*
 * Holds nothing but public static final data, with no methods, instance state or logic, for other
 * code to read directly. The RES_ID_* ints are zero-based positions from 0 to 64 that pick one
 * element out of a STYLEABLE_* int array, and each position only means something against the array
 * it was made for. Each STYLEABLE_* array lists its values in ascending order, with values near
 * 16.8 million before values near 2.13 billion. So a value's position depends on how many smaller
 * values share its array, and any change to an array's contents shifts the positions that go with
 * it.
 */
package app.resources3;

/**
 * Styleable attribute arrays and the attribute indices used with them.
 */
public final class AppResourceIds {

	/**
	 * Positions count from zero, so 9 picks the tenth element and is only in bounds for an array
	 * with at least 10 entries. Any shorter array, such as the single-entry STYLEABLE_2, would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static final int RES_ID_1 = 9;
	/**
	 * Index 0 is in bounds for every array in this class except STYLEABLE_4, which has no
	 * elements. Several constants share the value 0 (RES_ID_2, RES_ID_9, RES_ID_12 and others),
	 * but an equal value only picks the same element when the same array is used.
	 */
	public static final int RES_ID_2 = 0;
	public static final int RES_ID_3 = 12;
	/**
	 * Starts a run of constants that count up by one: RES_ID_4, 7, 11, 16, 20, 25, 31, 36 take 21
	 * through 28, and the run continues to RES_ID_259 = 64. Each step in such a run moves one slot
	 * further into the same kind of array.
	 */
	public static final int RES_ID_4 = 21;
	public static final int RES_ID_5 = 10;
	public static final int RES_ID_6 = 13;
	public static final int RES_ID_7 = 22;
	public static final int RES_ID_8 = 11;
	/**
	 * Every RES_ID_* is a static final int with a literal value, which makes it a compile-time
	 * constant. The Java compiler copies the number into each class that reads it, so a changed
	 * value only reaches those classes once they are recompiled.
	 */
	public static final int RES_ID_9 = 0;
	public static final int RES_ID_10 = 14;
	public static final int RES_ID_11 = 23;
	public static final int RES_ID_12 = 0;
	public static final int RES_ID_13 = 12;
	public static final int RES_ID_14 = 1;
	public static final int RES_ID_15 = 15;
	public static final int RES_ID_16 = 24;
	public static final int RES_ID_17 = 1;
	public static final int RES_ID_18 = 13;
	public static final int RES_ID_19 = 16;
	public static final int RES_ID_20 = 25;
	public static final int RES_ID_21 = 2;
	public static final int RES_ID_22 = 14;
	public static final int RES_ID_23 = 0;
	public static final int RES_ID_24 = 17;
	public static final int RES_ID_25 = 26;
	public static final int RES_ID_26 = 3;
	public static final int RES_ID_27 = 15;
	public static final int RES_ID_28 = 1;
	public static final int RES_ID_29 = 0;
	public static final int RES_ID_30 = 18;
	public static final int RES_ID_31 = 27;
	public static final int RES_ID_32 = 4;
	public static final int RES_ID_33 = 16;
	public static final int RES_ID_34 = 0;
	public static final int RES_ID_35 = 19;
	/**
	 * Sits in the run that started at RES_ID_4. By this point the run is at 28, which is already
	 * the last valid position in the 29-entry STYLEABLE_1.
	 */
	public static final int RES_ID_36 = 28;
	public static final int RES_ID_37 = 5;
	public static final int RES_ID_38 = 17;
	public static final int RES_ID_39 = 0;
	public static final int RES_ID_40 = 20;
	/**
	 * At 29 this value is one past the end of STYLEABLE_1, which holds positions 0 to 28. Any
	 * array it is used with needs at least 30 entries.
	 */
	public static final int RES_ID_41 = 29;
	public static final int RES_ID_42 = 6;
	public static final int RES_ID_43 = 18;
	public static final int RES_ID_44 = 0;
	public static final int RES_ID_45 = 1;
	public static final int RES_ID_46 = 0;
	public static final int RES_ID_47 = 21;
	public static final int RES_ID_48 = 30;
	public static final int RES_ID_49 = 19;
	public static final int RES_ID_50 = 1;
	public static final int RES_ID_51 = 1;
	public static final int RES_ID_52 = 22;
	public static final int RES_ID_53 = 31;
	public static final int RES_ID_54 = 1;
	public static final int RES_ID_55 = 20;
	public static final int RES_ID_56 = 2;
	public static final int RES_ID_57 = 0;
	public static final int RES_ID_58 = 2;
	public static final int RES_ID_59 = 23;
	public static final int RES_ID_60 = 32;
	public static final int RES_ID_61 = 2;
	/**
	 * Starts another counting run, taken up by RES_ID_69, 77, 83, 90 and onward (22, 23, 24, 25).
	 * Because runs interleave, neighbouring names here usually belong to different runs and say
	 * nothing about each other's array.
	 */
	public static final int RES_ID_62 = 21;
	public static final int RES_ID_63 = 3;
	public static final int RES_ID_64 = 1;
	public static final int RES_ID_65 = 3;
	public static final int RES_ID_66 = 24;
	public static final int RES_ID_67 = 33;
	public static final int RES_ID_68 = 3;
	public static final int RES_ID_69 = 22;
	public static final int RES_ID_70 = 0;
	public static final int RES_ID_71 = 4;
	public static final int RES_ID_72 = 2;
	public static final int RES_ID_73 = 4;
	public static final int RES_ID_74 = 25;
	public static final int RES_ID_75 = 34;
	public static final int RES_ID_76 = 4;
	public static final int RES_ID_77 = 23;
	public static final int RES_ID_78 = 1;
	public static final int RES_ID_79 = 5;
	public static final int RES_ID_80 = 5;
	public static final int RES_ID_81 = 35;
	public static final int RES_ID_82 = 5;
	public static final int RES_ID_83 = 24;
	public static final int RES_ID_84 = 6;
	public static final int RES_ID_85 = 0;
	public static final int RES_ID_86 = 6;
	public static final int RES_ID_87 = 0;
	public static final int RES_ID_88 = 36;
	public static final int RES_ID_89 = 6;
	public static final int RES_ID_90 = 25;
	public static final int RES_ID_91 = 0;
	public static final int RES_ID_92 = 7;
	public static final int RES_ID_93 = 1;
	public static final int RES_ID_94 = 7;
	public static final int RES_ID_95 = 1;
	public static final int RES_ID_96 = 37;
	public static final int RES_ID_97 = 7;
	public static final int RES_ID_98 = 26;
	public static final int RES_ID_99 = 1;
	public static final int RES_ID_100 = 8;
	public static final int RES_ID_101 = 2;
	public static final int RES_ID_102 = 8;
	public static final int RES_ID_103 = 2;
	public static final int RES_ID_104 = 38;
	public static final int RES_ID_105 = 8;
	public static final int RES_ID_106 = 27;
	public static final int RES_ID_107 = 2;
	public static final int RES_ID_108 = 9;
	public static final int RES_ID_109 = 9;
	public static final int RES_ID_110 = 3;
	public static final int RES_ID_111 = 39;
	public static final int RES_ID_112 = 28;
	public static final int RES_ID_113 = 3;
	public static final int RES_ID_114 = 10;
	public static final int RES_ID_115 = 4;
	public static final int RES_ID_116 = 40;
	public static final int RES_ID_117 = 29;
	public static final int RES_ID_118 = 4;
	public static final int RES_ID_119 = 11;
	public static final int RES_ID_120 = 0;
	public static final int RES_ID_121 = 5;
	public static final int RES_ID_122 = 41;
	public static final int RES_ID_123 = 0;
	public static final int RES_ID_124 = 30;
	public static final int RES_ID_125 = 5;
	public static final int RES_ID_126 = 12;
	public static final int RES_ID_127 = 1;
	public static final int RES_ID_128 = 6;
	public static final int RES_ID_129 = 42;
	public static final int RES_ID_130 = 31;
	public static final int RES_ID_131 = 6;
	public static final int RES_ID_132 = 13;
	public static final int RES_ID_133 = 2;
	public static final int RES_ID_134 = 7;
	public static final int RES_ID_135 = 43;
	public static final int RES_ID_136 = 0;
	public static final int RES_ID_137 = 32;
	public static final int RES_ID_138 = 7;
	public static final int RES_ID_139 = 14;
	public static final int RES_ID_140 = 0;
	public static final int RES_ID_141 = 8;
	public static final int RES_ID_142 = 44;
	public static final int RES_ID_143 = 1;
	public static final int RES_ID_144 = 33;
	public static final int RES_ID_145 = 8;
	public static final int RES_ID_146 = 15;
	public static final int RES_ID_147 = 1;
	public static final int RES_ID_148 = 9;
	public static final int RES_ID_149 = 45;
	public static final int RES_ID_150 = 2;
	public static final int RES_ID_151 = 34;
	public static final int RES_ID_152 = 9;
	public static final int RES_ID_153 = 16;
	public static final int RES_ID_154 = 2;
	public static final int RES_ID_155 = 10;
	public static final int RES_ID_156 = 46;
	public static final int RES_ID_157 = 3;
	public static final int RES_ID_158 = 35;
	public static final int RES_ID_159 = 10;
	public static final int RES_ID_160 = 19;
	public static final int RES_ID_161 = 3;
	public static final int RES_ID_162 = 12;
	public static final int RES_ID_163 = 47;
	public static final int RES_ID_164 = 4;
	public static final int RES_ID_165 = 36;
	public static final int RES_ID_166 = 11;
	public static final int RES_ID_167 = 20;
	public static final int RES_ID_168 = 4;
	public static final int RES_ID_169 = 14;
	public static final int RES_ID_170 = 48;
	public static final int RES_ID_171 = 5;
	/**
	 * In the run from RES_ID_62, the value moves from 37 (RES_ID_172) straight to 39 here. No
	 * constant in that run takes 38.
	 */
	public static final int RES_ID_172 = 37;
	public static final int RES_ID_173 = 12;
	public static final int RES_ID_174 = 5;
	public static final int RES_ID_175 = 49;
	public static final int RES_ID_176 = 6;
	public static final int RES_ID_177 = 39;
	public static final int RES_ID_178 = 15;
	public static final int RES_ID_179 = 0;
	public static final int RES_ID_180 = 6;
	public static final int RES_ID_181 = 0;
	public static final int RES_ID_182 = 50;
	public static final int RES_ID_183 = 7;
	public static final int RES_ID_184 = 40;
	public static final int RES_ID_185 = 16;
	public static final int RES_ID_186 = 1;
	public static final int RES_ID_187 = 7;
	public static final int RES_ID_188 = 51;
	public static final int RES_ID_189 = 8;
	public static final int RES_ID_190 = 41;
	public static final int RES_ID_191 = 2;
	public static final int RES_ID_192 = 0;
	public static final int RES_ID_193 = 52;
	public static final int RES_ID_194 = 9;
	public static final int RES_ID_195 = 0;
	public static final int RES_ID_196 = 1;
	public static final int RES_ID_197 = 53;
	public static final int RES_ID_198 = 10;
	public static final int RES_ID_199 = 0;
	public static final int RES_ID_200 = 1;
	public static final int RES_ID_201 = 0;
	public static final int RES_ID_202 = 2;
	/**
	 * The run from RES_ID_4 goes from 54 (RES_ID_203) to 57 here. No constant in this class has
	 * the value 55 or 56.
	 */
	public static final int RES_ID_203 = 54;
	public static final int RES_ID_204 = 11;
	public static final int RES_ID_205 = 1;
	public static final int RES_ID_206 = 0;
	public static final int RES_ID_207 = 2;
	public static final int RES_ID_208 = 1;
	public static final int RES_ID_209 = 3;
	public static final int RES_ID_210 = 57;
	public static final int RES_ID_211 = 12;
	public static final int RES_ID_212 = 2;
	public static final int RES_ID_213 = 1;
	public static final int RES_ID_214 = 3;
	public static final int RES_ID_215 = 2;
	public static final int RES_ID_216 = 4;
	public static final int RES_ID_217 = 58;
	public static final int RES_ID_218 = 13;
	public static final int RES_ID_219 = 3;
	public static final int RES_ID_220 = 4;
	public static final int RES_ID_221 = 3;
	public static final int RES_ID_222 = 5;
	public static final int RES_ID_223 = 59;
	public static final int RES_ID_224 = 0;
	public static final int RES_ID_225 = 14;
	public static final int RES_ID_226 = 4;
	public static final int RES_ID_227 = 6;
	public static final int RES_ID_228 = 4;
	public static final int RES_ID_229 = 6;
	public static final int RES_ID_230 = 60;
	public static final int RES_ID_231 = 1;
	public static final int RES_ID_232 = 15;
	public static final int RES_ID_233 = 5;
	public static final int RES_ID_234 = 7;
	public static final int RES_ID_235 = 5;
	public static final int RES_ID_236 = 7;
	public static final int RES_ID_237 = 61;
	public static final int RES_ID_238 = 2;
	public static final int RES_ID_239 = 16;
	public static final int RES_ID_240 = 6;
	public static final int RES_ID_241 = 0;
	public static final int RES_ID_242 = 8;
	public static final int RES_ID_243 = 6;
	public static final int RES_ID_244 = 8;
	public static final int RES_ID_245 = 62;
	public static final int RES_ID_246 = 3;
	public static final int RES_ID_247 = 1;
	public static final int RES_ID_248 = 9;
	public static final int RES_ID_249 = 7;
	public static final int RES_ID_250 = 0;
	public static final int RES_ID_251 = 9;
	public static final int RES_ID_252 = 63;
	public static final int RES_ID_253 = 4;
	public static final int RES_ID_254 = 0;
	public static final int RES_ID_255 = 2;
	public static final int RES_ID_256 = 8;
	public static final int RES_ID_257 = 1;
	public static final int RES_ID_258 = 10;
	/**
	 * 64 is the highest position any constant here holds, so it needs an array of at least 65
	 * entries. STYLEABLE_120 has exactly 65, which makes 64 its last valid index. STYLEABLE_18,
	 * 35, 36, 38 and 60 are also long enough.
	 */
	public static final int RES_ID_259 = 64;
	public static final int RES_ID_260 = 5;
	public static final int RES_ID_261 = 1;
	/**
	 * 0 again. Like the other zero constants, it reads the first element of whichever array it is
	 * paired with, which is always that array's smallest value because the arrays are sorted.
	 */
	public static final int RES_ID_262 = 0;
	public static final int RES_ID_263 = 9;
	public static final int RES_ID_264 = 2;
	public static final int RES_ID_265 = 11;
	public static final int RES_ID_266 = 6;
	public static final int RES_ID_267 = 0;
	public static final int RES_ID_268 = 2;
	public static final int RES_ID_269 = 1;
	public static final int RES_ID_270 = 10;
	public static final int RES_ID_271 = 3;
	public static final int RES_ID_272 = 12;
	public static final int RES_ID_273 = 0;
	public static final int RES_ID_274 = 7;
	public static final int RES_ID_275 = 1;
	public static final int RES_ID_276 = 2;
	public static final int RES_ID_277 = 4;
	public static final int RES_ID_278 = 13;
	public static final int RES_ID_279 = 1;
	public static final int RES_ID_280 = 2;
	public static final int RES_ID_281 = 0;
	public static final int RES_ID_282 = 3;
	public static final int RES_ID_283 = 5;
	public static final int RES_ID_284 = 14;
	public static final int RES_ID_285 = 2;
	public static final int RES_ID_286 = 3;
	public static final int RES_ID_287 = 1;
	public static final int RES_ID_288 = 4;
	public static final int RES_ID_289 = 6;
	public static final int RES_ID_290 = 15;
	public static final int RES_ID_291 = 0;
	public static final int RES_ID_292 = 4;
	public static final int RES_ID_293 = 5;
	public static final int RES_ID_294 = 7;
	public static final int RES_ID_295 = 16;
	public static final int RES_ID_296 = 1;
	public static final int RES_ID_297 = 5;
	public static final int RES_ID_298 = 0;
	public static final int RES_ID_299 = 6;
	public static final int RES_ID_300 = 8;
	public static final int RES_ID_301 = 17;
	public static final int RES_ID_302 = 6;
	public static final int RES_ID_303 = 1;
	public static final int RES_ID_304 = 7;
	public static final int RES_ID_305 = 9;
	public static final int RES_ID_306 = 18;
	public static final int RES_ID_307 = 7;
	public static final int RES_ID_308 = 2;
	public static final int RES_ID_309 = 8;
	public static final int RES_ID_310 = 10;
	public static final int RES_ID_311 = 19;
	public static final int RES_ID_312 = 8;
	public static final int RES_ID_313 = 9;
	public static final int RES_ID_314 = 11;
	/**
	 * The final declared position constant. It continues a run that counts 17, 18, 19, 20 through
	 * RES_ID_301, 306, 311 and this one.
	 */
	public static final int RES_ID_315 = 20;

	/**
	 * final fixes only the array reference, not its elements. A write to any element by any class
	 * would be seen by every other reader of the same array and would break the ascending order
	 * the positions rely on. This array has 29 entries, so valid positions are 0 to 28.
	 */
	public static final int[] STYLEABLE_1 = {2130903113, 2130903120, 2130903121, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415, 2130903453, 2130903469, 2130903470, 2130903495, 2130903590, 2130903597, 2130903603, 2130903604, 2130903607, 2130903660, 2130903678, 2130903788, 2130903887, 2130903934, 2130903943, 2130903944, 2130904035, 2130904039, 2130904131, 2130904143};
	/**
	 * Holds a single element, so index 0 is its only valid position. The same value is also first
	 * in STYLEABLE_40 and STYLEABLE_62.
	 */
	public static final int[] STYLEABLE_2 = {16842931};
	public static final int[] STYLEABLE_3 = {16843071};
	/**
	 * A zero-length array, so every position, 0 included, throws ArrayIndexOutOfBoundsException.
	 * Any loop over it runs zero times. It is still a distinct, non-null array object.
	 */
	public static final int[] STYLEABLE_4 = new int[0];
	/**
	 * Its first two values match STYLEABLE_1 at positions 0 and 1. At position 2 it holds
	 * 2130903261 where STYLEABLE_1 holds 2130903121, so positions from 2 on cannot be shared
	 * between the two arrays.
	 */
	public static final int[] STYLEABLE_5 = {2130903113, 2130903120, 2130903261, 2130903590, 2130904039, 2130904143};
	public static final int[] STYLEABLE_6 = {2130903517, 2130903666};
	public static final int[] STYLEABLE_7 = {16842994, 2130903170, 2130903171, 2130903777, 2130903778, 2130903883, 2130903996, 2130903998};
	/**
	 * Holds the same six values in the same order as STYLEABLE_111, but as a separate object. The
	 * two compare unequal with == and equal with java.util.Arrays.equals, and a write to one
	 * leaves the other unchanged.
	 */
	public static final int[] STYLEABLE_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	public static final int[] STYLEABLE_9 = {16842960, 16843161};
	public static final int[] STYLEABLE_10 = {16843161, 16843849, 16843850, 16843851};
	public static final int[] STYLEABLE_11 = {16842964, 16843919, 16844096, 2130903495, 2130903518, 2130903767, 2130903768, 2130904029};
	public static final int[] STYLEABLE_12 = {2130904023, 2130904024, 2130904026, 2130904027};
	public static final int[] STYLEABLE_13 = {2130903765, 2130903766};
	public static final int[] STYLEABLE_14 = {16843033, 2130904013, 2130904129, 2130904130};
	public static final int[] STYLEABLE_15 = {16843074, 2130904124, 2130904125, 2130904126};
	public static final int[] STYLEABLE_16 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	public static final int[] STYLEABLE_17 = {16842804, 2130903107, 2130903108, 2130903109, 2130903110, 2130903111, 2130903479, 2130903480, 2130903481, 2130903482, 2130903484, 2130903485, 2130903486, 2130903487, 2130903498, 2130903542, 2130903570, 2130903579, 2130903701, 2130903770, 2130904080, 2130904108};
	/**
	 * With 129 entries this is the longest array here, with positions 0 to 128. Its first two
	 * values come from the lower band, which pushes 2130903040 to position 2. Every RES_ID_*
	 * value, at most 64, is in bounds for it.
	 */
	public static final int[] STYLEABLE_18 = {16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903076, 2130903080, 2130903081, 2130903082, 2130903083, 2130903106, 2130903145, 2130903163, 2130903164, 2130903165, 2130903166, 2130903167, 2130903173, 2130903174, 2130903189, 2130903198, 2130903269, 2130903270, 2130903271, 2130903272, 2130903273, 2130903274, 2130903275, 2130903282, 2130903283, 2130903290, 2130903425, 2130903466, 2130903467, 2130903468, 2130903471, 2130903473, 2130903489, 2130903490, 2130903492, 2130903493, 2130903494, 2130903603, 2130903618, 2130903773, 2130903774, 2130903775, 2130903776, 2130903779, 2130903780, 2130903781, 2130903782, 2130903783, 2130903784, 2130903785, 2130903786, 2130903787, 2130903912, 2130903913, 2130903914, 2130903933, 2130903935, 2130903954, 2130903956, 2130903957, 2130903958, 2130903976, 2130903977, 2130903978, 2130903979, 2130904008, 2130904009, 2130904046, 2130904091, 2130904093, 2130904094, 2130904095, 2130904097, 2130904098, 2130904099, 2130904100, 2130904103, 2130904104, 2130904145, 2130904146, 2130904147, 2130904148, 2130904177, 2130904186, 2130904187, 2130904188, 2130904189, 2130904190, 2130904191, 2130904192, 2130904193, 2130904194, 2130904195};
	public static final int[] STYLEABLE_19 = {2130903114, 2130903124, 2130903126, 2130903605, 2130903842, 2130903893, 2130904176};
	public static final int[] STYLEABLE_20 = {16843065, 2130903595, 2130903661, 2130903852, 2130903989, 2130903991, 2130904156, 2130904159, 2130904161};
	public static final int[] STYLEABLE_21 = {2130903122, 2130903495, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903598, 2130903904, 2130903906, 2130903907};
	public static final int[] STYLEABLE_22 = {2130903673};
	public static final int[] STYLEABLE_23 = {16843039, 16843840, 2130903122, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903139, 2130903140, 2130903141, 2130903585, 2130903904, 2130903906, 2130903907, 2130903910, 2130903983, 2130903986};
	public static final int[] STYLEABLE_24 = {2130903084};
	public static final int[] STYLEABLE_25 = {16843071, 16843072, 2130903177, 2130903178, 2130903179, 2130903181, 2130903182, 2130903183, 2130903416, 2130903417, 2130903419, 2130903420, 2130903422};
	/**
	 * Seven lower-band values come first, so the first higher-band value, 2130903192, sits at
	 * position 7 and not 0.
	 */
	public static final int[] STYLEABLE_26 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903192, 2130903193, 2130903196, 2130903197, 2130903199, 2130903200, 2130903201, 2130903203, 2130903204, 2130903205, 2130903206, 2130903207, 2130903208, 2130903209, 2130903214, 2130903215, 2130903216, 2130903218, 2130903254, 2130903255, 2130903256, 2130903257, 2130903258, 2130903259, 2130903260, 2130903509, 2130903596, 2130903608, 2130903612, 2130903966, 2130903983, 2130903986, 2130903993, 2130904105, 2130904109};
	public static final int[] STYLEABLE_27 = {2130903191, 2130903210, 2130903211, 2130903212, 2130903981, 2130903999, 2130904000};
	public static final int[] STYLEABLE_28 = {2130903662, 2130903664, 2130903665};
	public static final int[] STYLEABLE_29 = {2130903250, 2130903253};
	public static final int[] STYLEABLE_30 = {2130903251, 2130903833, 2130903982};
	public static final int[] STYLEABLE_31 = {2130903265, 2130903266, 2130903423, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903529, 2130903581, 2130903845, 2130903971, 2130903973, 2130904030, 2130904131, 2130904133, 2130904134, 2130904144};
	public static final int[] STYLEABLE_32 = {2130903709, 2130903710};
	public static final int[] STYLEABLE_33 = {16843173, 16843551, 16844359, 2130903085, 2130903697};
	public static final int[] STYLEABLE_34 = {16843015, 2130903168, 2130903175, 2130903176};
	/**
	 * Closely matches STYLEABLE_38, but positions split after index 12. Here 16843551 sits at
	 * position 13, while STYLEABLE_38 puts 16843189 and 16843190 at 13 and 14 and pushes 16843551
	 * to 15. A position taken from one of the two arrays reads a different value in the other.
	 */
	public static final int[] STYLEABLE_35 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903088, 2130903128, 2130903129, 2130903130, 2130903185, 2130903406, 2130903478, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903877, 2130903878, 2130903920, 2130903927, 2130904165, 2130904167, 2130904178};
	/**
	 * Shares most values with STYLEABLE_35, but its own lower-band entries (16842965 to 16842969,
	 * 16843699, 16843700) come in between. As a result, matching values land at different
	 * positions in the two arrays.
	 */
	public static final int[] STYLEABLE_36 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130903128, 2130903129, 2130903130, 2130903185, 2130903403, 2130903406, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903703, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903764};
	public static final int[] STYLEABLE_37 = {2130903408, 2130903931};
	/**
	 * Has 111 entries against 109 in STYLEABLE_35. It adds 16843189, 16843190 and 2130903465 and
	 * lacks 2130904178, so its final position is 110.
	 */
	public static final int[] STYLEABLE_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903088, 2130903128, 2130903129, 2130903130, 2130903185, 2130903406, 2130903465, 2130903478, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903877, 2130903878, 2130903920, 2130903927, 2130904165, 2130904167};
	public static final int[] STYLEABLE_39 = {2130903696, 2130904028};
	public static final int[] STYLEABLE_40 = {16842931, 2130903706, 2130903707, 2130903708, 2130903753, 2130903762, 2130903763};
	public static final int[] STYLEABLE_41 = {2130903105, 2130903447, 2130903448, 2130903449, 2130903450, 2130903451, 2130903452, 2130903454, 2130903455};
	public static final int[] STYLEABLE_42 = {2130903102, 2130903103, 2130903127, 2130903268, 2130903483, 2130903584, 2130904007, 2130904112};
	public static final int[] STYLEABLE_43 = {2130903264, 2130903495, 2130903527, 2130903596, 2130903993, 2130903997};
	public static final int[] STYLEABLE_44 = {2130903131, 2130903132};
	public static final int[] STYLEABLE_45 = {16842766, 2130903122, 2130903123, 2130903144, 2130903495, 2130903509, 2130903535, 2130903536, 2130903596, 2130903606, 2130903844, 2130903941, 2130903966, 2130903983, 2130903986, 2130903993, 2130904173};
	public static final int[] STYLEABLE_46 = {2130903131};
	public static final int[] STYLEABLE_47 = {2130903687, 2130903771};
	public static final int[] STYLEABLE_48 = {2130903571, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577};
	public static final int[] STYLEABLE_49 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903569, 2130903578, 2130903579, 2130903580, 2130904172};
	public static final int[] STYLEABLE_50 = {16843017, 16843264, 2130903582};
	public static final int[] STYLEABLE_51 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
	public static final int[] STYLEABLE_52 = {16843173, 16844052};
	public static final int[] STYLEABLE_53 = {2130903087, 2130903162, 2130903424, 2130903444, 2130903902, 2130903967, 2130903968, 2130903969, 2130904180};
	public static final int[] STYLEABLE_54 = {2130903904, 2130903906, 2130903907, 2130903910};
	public static final int[] STYLEABLE_55 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903446, 2130903583, 2130903877, 2130903879, 2130904165, 2130904167};
	/**
	 * 2130904182 is at position 16 here but at 17 in STYLEABLE_58, because STYLEABLE_58 adds
	 * 2130904181 just before it. The first 16 entries of the two arrays line up.
	 */
	public static final int[] STYLEABLE_56 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903446, 2130903583, 2130903877, 2130903879, 2130904165, 2130904167, 2130904182, 2130904183, 2130904184, 2130904185};
	public static final int[] STYLEABLE_57 = {2130903446, 2130903478, 2130903583, 2130903694, 2130903879, 2130903920, 2130903922, 2130903923, 2130903924, 2130903925, 2130904001, 2130904165};
	/**
	 * Ends at 2130904184 and has no 2130904185, so like STYLEABLE_56 it has 20 entries even though
	 * the tail values differ.
	 */
	public static final int[] STYLEABLE_58 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903446, 2130903583, 2130903877, 2130903879, 2130904165, 2130904167, 2130904181, 2130904182, 2130904183, 2130904184};
	public static final int[] STYLEABLE_59 = {2130903583, 2130903879, 2130903880, 2130903881, 2130903895, 2130903897, 2130903898, 2130904169, 2130904170, 2130904171};
	/**
	 * Has 67 entries, ending with 2130903843, 2130903847, 2130903851 and 2130903855 after the long
	 * run of shared values. That makes it long enough for the highest position constant, 64.
	 */
	public static final int[] STYLEABLE_60 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130903128, 2130903129, 2130903130, 2130903185, 2130903406, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903843, 2130903847, 2130903851, 2130903855};
	public static final int[] STYLEABLE_61 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130903470, 2130903472, 2130903848, 2130903992};
	public static final int[] STYLEABLE_62 = {16842931, 16842996, 16842997, 16843137};
	public static final int[] STYLEABLE_63 = {2130903659, 2130903663};
	public static final int[] STYLEABLE_64 = {16843436, 16843437};
	public static final int[] STYLEABLE_65 = {2130903115, 2130903116, 2130903117, 2130903118};
	public static final int[] STYLEABLE_66 = {2130903810, 2130903811, 2130903812, 2130903813, 2130903814};
	public static final int[] STYLEABLE_67 = {16843296};
	public static final int[] STYLEABLE_68 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903122, 2130903123, 2130903432, 2130903495, 2130903607, 2130903609, 2130903610, 2130903611, 2130903613, 2130903614, 2130903966, 2130903983, 2130903986, 2130904031, 2130904032};
	public static final int[] STYLEABLE_69 = {2130903190, 2130903981, 2130904000};
	public static final int[] STYLEABLE_70 = {16843277, 2130903456, 2130903457, 2130903458, 2130903459, 2130903892, 2130903955, 2130904200, 2130904201, 2130904202};
	public static final int[] STYLEABLE_71 = {16843191, 16843192, 16843193, 16843194, 2130903671, 2130903680, 2130903681, 2130903688, 2130903689, 2130903693};
	public static final int[] STYLEABLE_72 = {16843237, 2130903180, 2130903192, 2130903194, 2130903195, 2130903196, 2130903966, 2130903983, 2130903986, 2130904025, 2130904031, 2130904032};
	/**
	 * Same two values as STYLEABLE_74, in separate array objects. Its second value, 2130904174, is
	 * the only entry of STYLEABLE_115, where it sits at position 0 instead of 1.
	 */
	public static final int[] STYLEABLE_73 = {2130903175, 2130904174};
	public static final int[] STYLEABLE_74 = {2130903175, 2130904174};
	/**
	 * This adjacent pair also appears in STYLEABLE_23, 26, 45, 68, 72, 91, 105 and 120, each time
	 * at a different position. The pair only sits at 0 and 1 here.
	 */
	public static final int[] STYLEABLE_75 = {2130903983, 2130903986};
	public static final int[] STYLEABLE_76 = {16843958, 16844159, 2130903770};
	public static final int[] STYLEABLE_77 = {16842804, 16844159, 2130903770};
	public static final int[] STYLEABLE_78 = {2130903252, 2130903695};
	public static final int[] STYLEABLE_79 = {2130903886, 2130904036, 2130904132};
	public static final int[] STYLEABLE_80 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	public static final int[] STYLEABLE_81 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903073, 2130903075, 2130903086, 2130903409, 2130903613, 2130903614, 2130903894, 2130903990, 2130904150};
	public static final int[] STYLEABLE_82 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903940, 2130904033};
	public static final int[] STYLEABLE_83 = {2130903856, 2130903857, 2130903858, 2130903859, 2130903860, 2130903861};
	public static final int[] STYLEABLE_84 = {2130903088, 2130903478, 2130903876, 2130903878, 2130903920, 2130904165};
	public static final int[] STYLEABLE_85 = {2130903896, 2130903899};
	public static final int[] STYLEABLE_86 = {2130903100, 2130903445, 2130903703, 2130903862, 2130903877, 2130903994};
	public static final int[] STYLEABLE_87 = {2130903460, 2130903704};
	public static final int[] STYLEABLE_88 = {2130904076, 2130904077, 2130904078};
	public static final int[] STYLEABLE_89 = {2130903122, 2130903495, 2130903670, 2130903675, 2130903676, 2130903679, 2130903691, 2130903692, 2130903693, 2130903700, 2130903849};
	public static final int[] STYLEABLE_90 = {2130903589, 2130903850};
	public static final int[] STYLEABLE_91 = {16842964, 16842973, 16843039, 2130903495, 2130903589, 2130903670, 2130903672, 2130903674, 2130903675, 2130903676, 2130903677, 2130903680, 2130903681, 2130903682, 2130903683, 2130903684, 2130903685, 2130903686, 2130903690, 2130903693, 2130903849, 2130903983, 2130903986};
	public static final int[] STYLEABLE_92 = {2130903249, 2130904075};
	public static final int[] STYLEABLE_93 = {2130903475, 2130903476, 2130903477, 2130903769, 2130903839, 2130903846, 2130903882, 2130903890, 2130903900, 2130904152, 2130904153, 2130904154};
	public static final int[] STYLEABLE_94 = {16843126, 16843465, 2130903901};
	public static final int[] STYLEABLE_95 = {2130904022};
	public static final int[] STYLEABLE_96 = {16842972, 16843551, 2130903742, 2130903877, 2130904178};
	public static final int[] STYLEABLE_97 = {2130903833};
	public static final int[] STYLEABLE_98 = {2130903853, 2130904175};
	public static final int[] STYLEABLE_99 = {2130903903, 2130903909};
	public static final int[] STYLEABLE_100 = {16842948, 16842987, 16842993, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903705, 2130903964, 2130904006, 2130904014};
	public static final int[] STYLEABLE_101 = {2130903667};
	public static final int[] STYLEABLE_102 = {2130903138};
	public static final int[] STYLEABLE_103 = {16842970, 16843039, 16843296, 16843364, 2130903254, 2130903402, 2130903461, 2130903586, 2130903615, 2130903702, 2130903950, 2130903951, 2130903974, 2130903975, 2130904034, 2130904043, 2130904179};
	public static final int[] STYLEABLE_104 = {2130903427, 2130903428, 2130903429, 2130903430, 2130903431, 2130903433, 2130903434, 2130903435, 2130903436, 2130903437};
	public static final int[] STYLEABLE_105 = {2130903416, 2130903417, 2130903418, 2130903419, 2130903420, 2130903421, 2130903422, 2130903983, 2130903986, 2130904031, 2130904032};
	public static final int[] STYLEABLE_106 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130903587, 2130903588, 2130903698, 2130903699, 2130904113, 2130904114, 2130904115, 2130904116, 2130904117, 2130904121, 2130904122, 2130904123, 2130904127, 2130904156, 2130904157, 2130904158, 2130904160};
	public static final int[] STYLEABLE_107 = {2130904003, 2130904004, 2130904005};
	public static final int[] STYLEABLE_108 = {16843039, 2130903074, 2130903089, 2130903119, 2130903122, 2130903123, 2130903495, 2130903840};
	public static final int[] STYLEABLE_109 = {16842930, 16843126, 16843131, 16843362, 2130903934};
	public static final int[] STYLEABLE_110 = {16842960, 2130903407};
	public static final int[] STYLEABLE_111 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	/**
	 * A single entry equal to the second value of STYLEABLE_9 and the first of STYLEABLE_10. Only
	 * index 0 is valid.
	 */
	public static final int[] STYLEABLE_112 = {16843161};
	public static final int[] STYLEABLE_113 = {2130903462};
	public static final int[] STYLEABLE_114 = {16843044, 16843045, 16843074, 2130903995, 2130904011, 2130904044, 2130904045, 2130904047, 2130904118, 2130904119, 2130904120, 2130904155, 2130904162, 2130904163};
	public static final int[] STYLEABLE_115 = {2130904174};
	public static final int[] STYLEABLE_116 = {16842754, 16842994, 16843087};
	/**
	 * The values climb by one from 2130904048 to 2130904070 at positions 0 to 22, then skip
	 * 2130904071. From there the position is one less than the offset from the first value. For
	 * example, 2130904072 is 24 above the start but sits at position 23.
	 */
	public static final int[] STYLEABLE_117 = {2130904048, 2130904049, 2130904050, 2130904051, 2130904052, 2130904053, 2130904054, 2130904055, 2130904056, 2130904057, 2130904058, 2130904059, 2130904060, 2130904061, 2130904062, 2130904063, 2130904064, 2130904065, 2130904066, 2130904067, 2130904068, 2130904069, 2130904070, 2130904072, 2130904073, 2130904074};
	public static final int[] STYLEABLE_118 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903570, 2130903579, 2130904080, 2130904108};
	public static final int[] STYLEABLE_119 = {2130904106};
	/**
	 * Has exactly 65 entries: 5 from the lower band, then 60 from the higher band ending with
	 * 2130904040 to 2130904042. Position 64, the largest any RES_ID_* holds, is its last element.
	 */
	public static final int[] STYLEABLE_120 = {16842766, 16842906, 16843039, 16843071, 16843088, 2130903151, 2130903152, 2130903153, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903438, 2130903439, 2130903440, 2130903441, 2130903442, 2130903443, 2130903500, 2130903501, 2130903502, 2130903503, 2130903504, 2130903505, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903516, 2130903519, 2130903591, 2130903592, 2130903593, 2130903594, 2130903599, 2130903600, 2130903601, 2130903602, 2130903915, 2130903916, 2130903917, 2130903918, 2130903919, 2130903928, 2130903929, 2130903930, 2130903937, 2130903938, 2130903939, 2130903983, 2130903986, 2130904016, 2130904017, 2130904018, 2130904019, 2130904020, 2130904040, 2130904041, 2130904042};
	public static final int[] STYLEABLE_121 = {16842804, 2130903507, 2130903508};
	/**
	 * Two lower-band values come first, so 2130903169 is at position 2. The run 2130903410 to
	 * 2130903415 that is at positions 3 to 8 in STYLEABLE_1 sits at positions 5 to 10 here.
	 */
	public static final int[] STYLEABLE_122 = {16842927, 16843072, 2130903169, 2130903262, 2130903263, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415, 2130903788, 2130903789, 2130903841, 2130903849, 2130903884, 2130903885, 2130903934, 2130904035, 2130904037, 2130904038, 2130904131, 2130904135, 2130904136, 2130904137, 2130904138, 2130904139, 2130904140, 2130904141, 2130904142};
	public static final int[] STYLEABLE_123 = {16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903122};
	public static final int[] STYLEABLE_124 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
	public static final int[] STYLEABLE_125 = {16842960, 2130903112, 2130903404, 2130903405, 2130903491, 2130903704, 2130903874, 2130903920, 2130904015, 2130904164, 2130904166};
	public static final int[] STYLEABLE_126 = {2130903407, 2130903960, 2130903961, 2130903962, 2130903963};
	/**
	 * 16842752 is the smallest value in any array here, so it leads this array and index 0 reads
	 * it.
	 */
	public static final int[] STYLEABLE_127 = {16842752, 16842970, 2130903905, 2130903908, 2130904110};
	public static final int[] STYLEABLE_128 = {16842964, 2130903122, 2130903123};
	/**
	 * A single element, 16842948, which is also the first value of STYLEABLE_35, 36, 38, 60 and
	 * 100.
	 */
	public static final int[] STYLEABLE_129 = {16842948};
	/**
	 * Three lower-band values and nothing from the higher band. Valid positions are 0 to 2.
	 */
	public static final int[] STYLEABLE_130 = {16842960, 16842994, 16842995};
}
