/*
 * Maps emoji characters in text to drawable resources and wraps them in AROEmojiSpan spans. A
 * static SparseIntArray is filled when the class loads. Each key is either a single code point or
 * two code points packed into one int, for keycap and flag sequences, and each value is a drawable
 * id. buildEmojiString copies a String into a SpannableString and walks it, handing each possible
 * emoji start to applySpanAtOffset, which decodes one to four UTF-16 units, looks up the key and
 * attaches a span. spannableForEmojiAtIndex goes the other way, turning a position in the table
 * back into its characters with the span already set. Both directions depend on the same key
 * packing, so the table and the decoders must change together.
 */
package com.calsalio.android.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseIntArray;

import com.calsalio.android.R;

import java.util.regex.Pattern;

/**
 * Holds only static members, so callers use it without an instance and every caller shares the
 * same table.
 */
public class AROEmojiVariable
{
	/**
	 * Maps an emoji key to a drawable resource id. Keys below 0x20000 are single code points.
	 * Larger or negative keys are two code points packed into one int, the same way
	 * applySpanAtOffset builds them. SparseIntArray keeps its keys sorted in ascending order, so
	 * the positions used by keyAt and valueAt follow key order, not the order of the put calls.
	 * The ten negative flag keys therefore sit at positions 0 through 9. get returns 0 for an
	 * absent key, and the methods below treat 0 as no match. final fixes only the reference, so
	 * put calls from anywhere still change the shared contents.
	 */
	static public final SparseIntArray emojiMap = new SparseIntArray();
	
	static {
		// Each plain entry keys a code point written in decimal, and the drawable name spells the
		// same value in hex: 128516 is 0x1F604 and maps to emoji_1f604. Characters above 0xFFFF,
		// like this one, arrive in text as a surrogate pair, and applySpanAtOffset rebuilds this
		// value from the pair before the lookup. A repeated key anywhere in this block would
		// replace the earlier drawable, because put overwrites.
		emojiMap.put(128516, R.drawable.emoji_1f604 );
		emojiMap.put(128515, R.drawable.emoji_1f603 );
		emojiMap.put(128512, R.drawable.emoji_1f600 );
		emojiMap.put(128522, R.drawable.emoji_1f60a );
		// Keys at or below 0xFFFF, such as 9786 (0x263A), are single UTF-16 units.
		// applySpanAtOffset finds them through its plain single-unit branch. buildEmojiString only
		// offers such units when they fall in 0xA9–0xAE or 0x203C–0x3299.
		emojiMap.put(9786, R.drawable.emoji_263a );
		emojiMap.put(128521, R.drawable.emoji_1f609 );
		emojiMap.put(128525, R.drawable.emoji_1f60d );
		emojiMap.put(128536, R.drawable.emoji_1f618 );
		emojiMap.put(128538, R.drawable.emoji_1f61a );
		emojiMap.put(128535, R.drawable.emoji_1f617 );
		emojiMap.put(128537, R.drawable.emoji_1f619 );
		emojiMap.put(128540, R.drawable.emoji_1f61c );
		emojiMap.put(128541, R.drawable.emoji_1f61d );
		emojiMap.put(128539, R.drawable.emoji_1f61b );
		emojiMap.put(128563, R.drawable.emoji_1f633 );
		emojiMap.put(128513, R.drawable.emoji_1f601 );
		emojiMap.put(128532, R.drawable.emoji_1f614 );
		emojiMap.put(128524, R.drawable.emoji_1f60c );
		emojiMap.put(128530, R.drawable.emoji_1f612 );
		emojiMap.put(128542, R.drawable.emoji_1f61e );
		emojiMap.put(128547, R.drawable.emoji_1f623 );
		emojiMap.put(128546, R.drawable.emoji_1f622 );
		emojiMap.put(128514, R.drawable.emoji_1f602 );
		emojiMap.put(128557, R.drawable.emoji_1f62d );
		emojiMap.put(128554, R.drawable.emoji_1f62a );
		emojiMap.put(128549, R.drawable.emoji_1f625 );
		emojiMap.put(128560, R.drawable.emoji_1f630 );
		emojiMap.put(128517, R.drawable.emoji_1f605 );
		emojiMap.put(128531, R.drawable.emoji_1f613 );
		emojiMap.put(128553, R.drawable.emoji_1f629 );
		emojiMap.put(128555, R.drawable.emoji_1f62b );
		emojiMap.put(128552, R.drawable.emoji_1f628 );
		emojiMap.put(128561, R.drawable.emoji_1f631 );
		emojiMap.put(128544, R.drawable.emoji_1f620 );
		emojiMap.put(128545, R.drawable.emoji_1f621 );
		emojiMap.put(128548, R.drawable.emoji_1f624 );
		emojiMap.put(128534, R.drawable.emoji_1f616 );
		emojiMap.put(128518, R.drawable.emoji_1f606 );
		emojiMap.put(128523, R.drawable.emoji_1f60b );
		emojiMap.put(128567, R.drawable.emoji_1f637 );
		emojiMap.put(128526, R.drawable.emoji_1f60e );
		emojiMap.put(128564, R.drawable.emoji_1f634 );
		emojiMap.put(128565, R.drawable.emoji_1f635 );
		emojiMap.put(128562, R.drawable.emoji_1f632 );
		emojiMap.put(128543, R.drawable.emoji_1f61f );
		emojiMap.put(128550, R.drawable.emoji_1f626 );
		emojiMap.put(128551, R.drawable.emoji_1f627 );
		emojiMap.put(128520, R.drawable.emoji_1f608 );
		emojiMap.put(128127, R.drawable.emoji_1f47f );
		emojiMap.put(128558, R.drawable.emoji_1f62e );
		emojiMap.put(128556, R.drawable.emoji_1f62c );
		emojiMap.put(128528, R.drawable.emoji_1f610 );
		emojiMap.put(128533, R.drawable.emoji_1f615 );
		emojiMap.put(128559, R.drawable.emoji_1f62f );
		emojiMap.put(128566, R.drawable.emoji_1f636 );
		emojiMap.put(128519, R.drawable.emoji_1f607 );
		emojiMap.put(128527, R.drawable.emoji_1f60f );
		emojiMap.put(128529, R.drawable.emoji_1f611 );
		emojiMap.put(128114, R.drawable.emoji_1f472 );
		emojiMap.put(128115, R.drawable.emoji_1f473 );
		emojiMap.put(128110, R.drawable.emoji_1f46e );
		emojiMap.put(128119, R.drawable.emoji_1f477 );
		emojiMap.put(128130, R.drawable.emoji_1f482 );
		emojiMap.put(128118, R.drawable.emoji_1f476 );
		emojiMap.put(128102, R.drawable.emoji_1f466 );
		emojiMap.put(128103, R.drawable.emoji_1f467 );
		emojiMap.put(128104, R.drawable.emoji_1f468 );
		emojiMap.put(128105, R.drawable.emoji_1f469 );
		emojiMap.put(128116, R.drawable.emoji_1f474 );
		emojiMap.put(128117, R.drawable.emoji_1f475 );
		emojiMap.put(128113, R.drawable.emoji_1f471 );
		emojiMap.put(128124, R.drawable.emoji_1f47c );
		emojiMap.put(128120, R.drawable.emoji_1f478 );
		emojiMap.put(128570, R.drawable.emoji_1f63a );
		emojiMap.put(128568, R.drawable.emoji_1f638 );
		emojiMap.put(128571, R.drawable.emoji_1f63b );
		emojiMap.put(128573, R.drawable.emoji_1f63d );
		emojiMap.put(128572, R.drawable.emoji_1f63c );
		emojiMap.put(128576, R.drawable.emoji_1f640 );
		emojiMap.put(128575, R.drawable.emoji_1f63f );
		emojiMap.put(128569, R.drawable.emoji_1f639 );
		emojiMap.put(128574, R.drawable.emoji_1f63e );
		emojiMap.put(128121, R.drawable.emoji_1f479 );
		emojiMap.put(128122, R.drawable.emoji_1f47a );
		emojiMap.put(128584, R.drawable.emoji_1f648 );
		emojiMap.put(128585, R.drawable.emoji_1f649 );
		emojiMap.put(128586, R.drawable.emoji_1f64a );
		emojiMap.put(128128, R.drawable.emoji_1f480 );
		emojiMap.put(128125, R.drawable.emoji_1f47d );
		emojiMap.put(128169, R.drawable.emoji_1f4a9 );
		emojiMap.put(128293, R.drawable.emoji_1f525 );
		emojiMap.put(10024, R.drawable.emoji_2728 );
		emojiMap.put(127775, R.drawable.emoji_1f31f );
		emojiMap.put(128171, R.drawable.emoji_1f4ab );
		emojiMap.put(128165, R.drawable.emoji_1f4a5 );
		emojiMap.put(128162, R.drawable.emoji_1f4a2 );
		emojiMap.put(128166, R.drawable.emoji_1f4a6 );
		emojiMap.put(128167, R.drawable.emoji_1f4a7 );
		emojiMap.put(128164, R.drawable.emoji_1f4a4 );
		emojiMap.put(128168, R.drawable.emoji_1f4a8 );
		emojiMap.put(128066, R.drawable.emoji_1f442 );
		emojiMap.put(128064, R.drawable.emoji_1f440 );
		emojiMap.put(128067, R.drawable.emoji_1f443 );
		emojiMap.put(128069, R.drawable.emoji_1f445 );
		emojiMap.put(128068, R.drawable.emoji_1f444 );
		emojiMap.put(128077, R.drawable.emoji_1f44d );
		emojiMap.put(128078, R.drawable.emoji_1f44e );
		emojiMap.put(128076, R.drawable.emoji_1f44c );
		emojiMap.put(128074, R.drawable.emoji_1f44a );
		emojiMap.put(9994, R.drawable.emoji_270a );
		emojiMap.put(9996, R.drawable.emoji_270c );
		emojiMap.put(128075, R.drawable.emoji_1f44b );
		emojiMap.put(9995, R.drawable.emoji_270b );
		emojiMap.put(128080, R.drawable.emoji_1f450 );
		emojiMap.put(128070, R.drawable.emoji_1f446 );
		emojiMap.put(128071, R.drawable.emoji_1f447 );
		emojiMap.put(128073, R.drawable.emoji_1f449 );
		emojiMap.put(128072, R.drawable.emoji_1f448 );
		emojiMap.put(128588, R.drawable.emoji_1f64c );
		emojiMap.put(128591, R.drawable.emoji_1f64f );
		emojiMap.put(9757, R.drawable.emoji_261d );
		emojiMap.put(128079, R.drawable.emoji_1f44f );
		emojiMap.put(128170, R.drawable.emoji_1f4aa );
		emojiMap.put(128694, R.drawable.emoji_1f6b6 );
		emojiMap.put(127939, R.drawable.emoji_1f3c3 );
		emojiMap.put(128131, R.drawable.emoji_1f483 );
		emojiMap.put(128107, R.drawable.emoji_1f46b );
		emojiMap.put(128106, R.drawable.emoji_1f46a );
		emojiMap.put(128108, R.drawable.emoji_1f46c );
		emojiMap.put(128109, R.drawable.emoji_1f46d );
		emojiMap.put(128143, R.drawable.emoji_1f48f );
		emojiMap.put(128145, R.drawable.emoji_1f491 );
		emojiMap.put(128111, R.drawable.emoji_1f46f );
		emojiMap.put(128582, R.drawable.emoji_1f646 );
		emojiMap.put(128581, R.drawable.emoji_1f645 );
		emojiMap.put(128129, R.drawable.emoji_1f481 );
		emojiMap.put(128587, R.drawable.emoji_1f64b );
		emojiMap.put(128134, R.drawable.emoji_1f486 );
		emojiMap.put(128135, R.drawable.emoji_1f487 );
		emojiMap.put(128133, R.drawable.emoji_1f485 );
		emojiMap.put(128112, R.drawable.emoji_1f470 );
		emojiMap.put(128590, R.drawable.emoji_1f64e );
		emojiMap.put(128589, R.drawable.emoji_1f64d );
		emojiMap.put(128583, R.drawable.emoji_1f647 );
		emojiMap.put(127913, R.drawable.emoji_1f3a9 );
		emojiMap.put(128081, R.drawable.emoji_1f451 );
		emojiMap.put(128082, R.drawable.emoji_1f452 );
		emojiMap.put(128095, R.drawable.emoji_1f45f );
		emojiMap.put(128094, R.drawable.emoji_1f45e );
		emojiMap.put(128097, R.drawable.emoji_1f461 );
		emojiMap.put(128096, R.drawable.emoji_1f460 );
		emojiMap.put(128098, R.drawable.emoji_1f462 );
		emojiMap.put(128085, R.drawable.emoji_1f455 );
		emojiMap.put(128084, R.drawable.emoji_1f454 );
		emojiMap.put(128090, R.drawable.emoji_1f45a );
		emojiMap.put(128087, R.drawable.emoji_1f457 );
		emojiMap.put(127933, R.drawable.emoji_1f3bd );
		emojiMap.put(128086, R.drawable.emoji_1f456 );
		emojiMap.put(128088, R.drawable.emoji_1f458 );
		emojiMap.put(128089, R.drawable.emoji_1f459 );
		emojiMap.put(128188, R.drawable.emoji_1f4bc );
		emojiMap.put(128092, R.drawable.emoji_1f45c );
		emojiMap.put(128093, R.drawable.emoji_1f45d );
		emojiMap.put(128091, R.drawable.emoji_1f45b );
		emojiMap.put(128083, R.drawable.emoji_1f453 );
		emojiMap.put(127872, R.drawable.emoji_1f380 );
		emojiMap.put(127746, R.drawable.emoji_1f302 );
		emojiMap.put(128132, R.drawable.emoji_1f484 );
		emojiMap.put(128155, R.drawable.emoji_1f49b );
		emojiMap.put(128153, R.drawable.emoji_1f499 );
		emojiMap.put(128156, R.drawable.emoji_1f49c );
		emojiMap.put(128154, R.drawable.emoji_1f49a );
		emojiMap.put(10084, R.drawable.emoji_2764 );
		emojiMap.put(128148, R.drawable.emoji_1f494 );
		emojiMap.put(128151, R.drawable.emoji_1f497 );
		emojiMap.put(128147, R.drawable.emoji_1f493 );
		emojiMap.put(128149, R.drawable.emoji_1f495 );
		emojiMap.put(128150, R.drawable.emoji_1f496 );
		emojiMap.put(128158, R.drawable.emoji_1f49e );
		emojiMap.put(128152, R.drawable.emoji_1f498 );
		emojiMap.put(128140, R.drawable.emoji_1f48c );
		emojiMap.put(128139, R.drawable.emoji_1f48b );
		emojiMap.put(128141, R.drawable.emoji_1f48d );
		emojiMap.put(128142, R.drawable.emoji_1f48e );
		emojiMap.put(128100, R.drawable.emoji_1f464 );
		emojiMap.put(128101, R.drawable.emoji_1f465 );
		emojiMap.put(128172, R.drawable.emoji_1f4ac );
		emojiMap.put(128099, R.drawable.emoji_1f463 );
		emojiMap.put(128173, R.drawable.emoji_1f4ad );
		emojiMap.put(128054, R.drawable.emoji_1f436 );
		emojiMap.put(128058, R.drawable.emoji_1f43a );
		emojiMap.put(128049, R.drawable.emoji_1f431 );
		emojiMap.put(128045, R.drawable.emoji_1f42d );
		emojiMap.put(128057, R.drawable.emoji_1f439 );
		emojiMap.put(128048, R.drawable.emoji_1f430 );
		emojiMap.put(128056, R.drawable.emoji_1f438 );
		emojiMap.put(128047, R.drawable.emoji_1f42f );
		emojiMap.put(128040, R.drawable.emoji_1f428 );
		emojiMap.put(128059, R.drawable.emoji_1f43b );
		emojiMap.put(128055, R.drawable.emoji_1f437 );
		emojiMap.put(128061, R.drawable.emoji_1f43d );
		emojiMap.put(128046, R.drawable.emoji_1f42e );
		emojiMap.put(128023, R.drawable.emoji_1f417 );
		emojiMap.put(128053, R.drawable.emoji_1f435 );
		emojiMap.put(128018, R.drawable.emoji_1f412 );
		emojiMap.put(128052, R.drawable.emoji_1f434 );
		emojiMap.put(128017, R.drawable.emoji_1f411 );
		emojiMap.put(128024, R.drawable.emoji_1f418 );
		emojiMap.put(128060, R.drawable.emoji_1f43c );
		emojiMap.put(128039, R.drawable.emoji_1f427 );
		emojiMap.put(128038, R.drawable.emoji_1f426 );
		emojiMap.put(128036, R.drawable.emoji_1f424 );
		emojiMap.put(128037, R.drawable.emoji_1f425 );
		emojiMap.put(128035, R.drawable.emoji_1f423 );
		emojiMap.put(128020, R.drawable.emoji_1f414 );
		emojiMap.put(128013, R.drawable.emoji_1f40d );
		emojiMap.put(128034, R.drawable.emoji_1f422 );
		emojiMap.put(128027, R.drawable.emoji_1f41b );
		emojiMap.put(128029, R.drawable.emoji_1f41d );
		emojiMap.put(128028, R.drawable.emoji_1f41c );
		emojiMap.put(128030, R.drawable.emoji_1f41e );
		emojiMap.put(128012, R.drawable.emoji_1f40c );
		emojiMap.put(128025, R.drawable.emoji_1f419 );
		emojiMap.put(128026, R.drawable.emoji_1f41a );
		emojiMap.put(128032, R.drawable.emoji_1f420 );
		emojiMap.put(128031, R.drawable.emoji_1f41f );
		emojiMap.put(128044, R.drawable.emoji_1f42c );
		emojiMap.put(128051, R.drawable.emoji_1f433 );
		emojiMap.put(128011, R.drawable.emoji_1f40b );
		emojiMap.put(128004, R.drawable.emoji_1f404 );
		emojiMap.put(128015, R.drawable.emoji_1f40f );
		emojiMap.put(128000, R.drawable.emoji_1f400 );
		emojiMap.put(128003, R.drawable.emoji_1f403 );
		emojiMap.put(128005, R.drawable.emoji_1f405 );
		emojiMap.put(128007, R.drawable.emoji_1f407 );
		emojiMap.put(128009, R.drawable.emoji_1f409 );
		emojiMap.put(128014, R.drawable.emoji_1f40e );
		emojiMap.put(128016, R.drawable.emoji_1f410 );
		emojiMap.put(128019, R.drawable.emoji_1f413 );
		emojiMap.put(128021, R.drawable.emoji_1f415 );
		emojiMap.put(128022, R.drawable.emoji_1f416 );
		emojiMap.put(128001, R.drawable.emoji_1f401 );
		emojiMap.put(128002, R.drawable.emoji_1f402 );
		emojiMap.put(128050, R.drawable.emoji_1f432 );
		emojiMap.put(128033, R.drawable.emoji_1f421 );
		emojiMap.put(128010, R.drawable.emoji_1f40a );
		emojiMap.put(128043, R.drawable.emoji_1f42b );
		emojiMap.put(128042, R.drawable.emoji_1f42a );
		emojiMap.put(128006, R.drawable.emoji_1f406 );
		emojiMap.put(128008, R.drawable.emoji_1f408 );
		emojiMap.put(128041, R.drawable.emoji_1f429 );
		emojiMap.put(128062, R.drawable.emoji_1f43e );
		emojiMap.put(128144, R.drawable.emoji_1f490 );
		emojiMap.put(127800, R.drawable.emoji_1f338 );
		emojiMap.put(127799, R.drawable.emoji_1f337 );
		emojiMap.put(127808, R.drawable.emoji_1f340 );
		emojiMap.put(127801, R.drawable.emoji_1f339 );
		emojiMap.put(127803, R.drawable.emoji_1f33b );
		emojiMap.put(127802, R.drawable.emoji_1f33a );
		emojiMap.put(127809, R.drawable.emoji_1f341 );
		emojiMap.put(127811, R.drawable.emoji_1f343 );
		emojiMap.put(127810, R.drawable.emoji_1f342 );
		emojiMap.put(127807, R.drawable.emoji_1f33f );
		emojiMap.put(127806, R.drawable.emoji_1f33e );
		emojiMap.put(127812, R.drawable.emoji_1f344 );
		emojiMap.put(127797, R.drawable.emoji_1f335 );
		emojiMap.put(127796, R.drawable.emoji_1f334 );
		emojiMap.put(127794, R.drawable.emoji_1f332 );
		emojiMap.put(127795, R.drawable.emoji_1f333 );
		emojiMap.put(127792, R.drawable.emoji_1f330 );
		emojiMap.put(127793, R.drawable.emoji_1f331 );
		emojiMap.put(127804, R.drawable.emoji_1f33c );
		emojiMap.put(127760, R.drawable.emoji_1f310 );
		emojiMap.put(127774, R.drawable.emoji_1f31e );
		emojiMap.put(127773, R.drawable.emoji_1f31d );
		emojiMap.put(127770, R.drawable.emoji_1f31a );
		emojiMap.put(127761, R.drawable.emoji_1f311 );
		emojiMap.put(127762, R.drawable.emoji_1f312 );
		emojiMap.put(127763, R.drawable.emoji_1f313 );
		emojiMap.put(127764, R.drawable.emoji_1f314 );
		emojiMap.put(127765, R.drawable.emoji_1f315 );
		emojiMap.put(127766, R.drawable.emoji_1f316 );
		emojiMap.put(127767, R.drawable.emoji_1f317 );
		emojiMap.put(127768, R.drawable.emoji_1f318 );
		emojiMap.put(127772, R.drawable.emoji_1f31c );
		emojiMap.put(127771, R.drawable.emoji_1f31b );
		emojiMap.put(127769, R.drawable.emoji_1f319 );
		emojiMap.put(127757, R.drawable.emoji_1f30d );
		emojiMap.put(127758, R.drawable.emoji_1f30e );
		emojiMap.put(127759, R.drawable.emoji_1f30f );
		emojiMap.put(127755, R.drawable.emoji_1f30b );
		emojiMap.put(127756, R.drawable.emoji_1f30c );
		emojiMap.put(11088, R.drawable.emoji_2b50 );
		emojiMap.put(9728, R.drawable.emoji_2600 );
		emojiMap.put(9925, R.drawable.emoji_26c5 );
		emojiMap.put(9729, R.drawable.emoji_2601 );
		emojiMap.put(9889, R.drawable.emoji_26a1 );
		emojiMap.put(9748, R.drawable.emoji_2614 );
		emojiMap.put(10052, R.drawable.emoji_2744 );
		emojiMap.put(9924, R.drawable.emoji_26c4 );
		emojiMap.put(127744, R.drawable.emoji_1f300 );
		emojiMap.put(127745, R.drawable.emoji_1f301 );
		emojiMap.put(127752, R.drawable.emoji_1f308 );
		emojiMap.put(127754, R.drawable.emoji_1f30a );
		emojiMap.put(127885, R.drawable.emoji_1f38d );
		emojiMap.put(128157, R.drawable.emoji_1f49d );
		emojiMap.put(127886, R.drawable.emoji_1f38e );
		emojiMap.put(127890, R.drawable.emoji_1f392 );
		emojiMap.put(127891, R.drawable.emoji_1f393 );
		emojiMap.put(127887, R.drawable.emoji_1f38f );
		emojiMap.put(127878, R.drawable.emoji_1f386 );
		emojiMap.put(127879, R.drawable.emoji_1f387 );
		emojiMap.put(127888, R.drawable.emoji_1f390 );
		emojiMap.put(127889, R.drawable.emoji_1f391 );
		emojiMap.put(127875, R.drawable.emoji_1f383 );
		emojiMap.put(128123, R.drawable.emoji_1f47b );
		emojiMap.put(127877, R.drawable.emoji_1f385 );
		emojiMap.put(127876, R.drawable.emoji_1f384 );
		emojiMap.put(127873, R.drawable.emoji_1f381 );
		emojiMap.put(127883, R.drawable.emoji_1f38b );
		emojiMap.put(127881, R.drawable.emoji_1f389 );
		emojiMap.put(127882, R.drawable.emoji_1f38a );
		emojiMap.put(127880, R.drawable.emoji_1f388 );
		emojiMap.put(127884, R.drawable.emoji_1f38c );
		emojiMap.put(128302, R.drawable.emoji_1f52e );
		emojiMap.put(127909, R.drawable.emoji_1f3a5 );
		emojiMap.put(128247, R.drawable.emoji_1f4f7 );
		emojiMap.put(128249, R.drawable.emoji_1f4f9 );
		emojiMap.put(128252, R.drawable.emoji_1f4fc );
		emojiMap.put(128191, R.drawable.emoji_1f4bf );
		emojiMap.put(128192, R.drawable.emoji_1f4c0 );
		emojiMap.put(128189, R.drawable.emoji_1f4bd );
		emojiMap.put(128190, R.drawable.emoji_1f4be );
		emojiMap.put(128187, R.drawable.emoji_1f4bb );
		emojiMap.put(128241, R.drawable.emoji_1f4f1 );
		emojiMap.put(9742, R.drawable.emoji_260e );
		emojiMap.put(128222, R.drawable.emoji_1f4de );
		emojiMap.put(128223, R.drawable.emoji_1f4df );
		emojiMap.put(128224, R.drawable.emoji_1f4e0 );
		emojiMap.put(128225, R.drawable.emoji_1f4e1 );
		emojiMap.put(128250, R.drawable.emoji_1f4fa );
		emojiMap.put(128251, R.drawable.emoji_1f4fb );
		emojiMap.put(128266, R.drawable.emoji_1f50a );
		emojiMap.put(128265, R.drawable.emoji_1f509 );
		emojiMap.put(128264, R.drawable.emoji_1f508 );
		emojiMap.put(128263, R.drawable.emoji_1f507 );
		emojiMap.put(128276, R.drawable.emoji_1f514 );
		emojiMap.put(128277, R.drawable.emoji_1f515 );
		emojiMap.put(128226, R.drawable.emoji_1f4e2 );
		emojiMap.put(128227, R.drawable.emoji_1f4e3 );
		emojiMap.put(9203, R.drawable.emoji_23f3 );
		emojiMap.put(8987, R.drawable.emoji_231b );
		emojiMap.put(9200, R.drawable.emoji_23f0 );
		emojiMap.put(8986, R.drawable.emoji_231a );
		emojiMap.put(128275, R.drawable.emoji_1f513 );
		emojiMap.put(128274, R.drawable.emoji_1f512 );
		emojiMap.put(128271, R.drawable.emoji_1f50f );
		emojiMap.put(128272, R.drawable.emoji_1f510 );
		emojiMap.put(128273, R.drawable.emoji_1f511 );
		emojiMap.put(128270, R.drawable.emoji_1f50e );
		emojiMap.put(128161, R.drawable.emoji_1f4a1 );
		emojiMap.put(128294, R.drawable.emoji_1f526 );
		emojiMap.put(128262, R.drawable.emoji_1f506 );
		emojiMap.put(128261, R.drawable.emoji_1f505 );
		emojiMap.put(128268, R.drawable.emoji_1f50c );
		emojiMap.put(128267, R.drawable.emoji_1f50b );
		emojiMap.put(128269, R.drawable.emoji_1f50d );
		emojiMap.put(128705, R.drawable.emoji_1f6c1 );
		emojiMap.put(128704, R.drawable.emoji_1f6c0 );
		emojiMap.put(128703, R.drawable.emoji_1f6bf );
		emojiMap.put(128701, R.drawable.emoji_1f6bd );
		emojiMap.put(128295, R.drawable.emoji_1f527 );
		emojiMap.put(128297, R.drawable.emoji_1f529 );
		emojiMap.put(128296, R.drawable.emoji_1f528 );
		emojiMap.put(128682, R.drawable.emoji_1f6aa );
		emojiMap.put(128684, R.drawable.emoji_1f6ac );
		emojiMap.put(128163, R.drawable.emoji_1f4a3 );
		emojiMap.put(128299, R.drawable.emoji_1f52b );
		emojiMap.put(128298, R.drawable.emoji_1f52a );
		emojiMap.put(128138, R.drawable.emoji_1f48a );
		emojiMap.put(128137, R.drawable.emoji_1f489 );
		emojiMap.put(128176, R.drawable.emoji_1f4b0 );
		emojiMap.put(128180, R.drawable.emoji_1f4b4 );
		emojiMap.put(128181, R.drawable.emoji_1f4b5 );
		emojiMap.put(128183, R.drawable.emoji_1f4b7 );
		emojiMap.put(128182, R.drawable.emoji_1f4b6 );
		emojiMap.put(128179, R.drawable.emoji_1f4b3 );
		emojiMap.put(128184, R.drawable.emoji_1f4b8 );
		emojiMap.put(128242, R.drawable.emoji_1f4f2 );
		emojiMap.put(128231, R.drawable.emoji_1f4e7 );
		emojiMap.put(128229, R.drawable.emoji_1f4e5 );
		emojiMap.put(128228, R.drawable.emoji_1f4e4 );
		emojiMap.put(9993, R.drawable.emoji_2709 );
		emojiMap.put(128233, R.drawable.emoji_1f4e9 );
		emojiMap.put(128232, R.drawable.emoji_1f4e8 );
		emojiMap.put(128239, R.drawable.emoji_1f4ef );
		emojiMap.put(128235, R.drawable.emoji_1f4eb );
		emojiMap.put(128234, R.drawable.emoji_1f4ea );
		emojiMap.put(128236, R.drawable.emoji_1f4ec );
		emojiMap.put(128237, R.drawable.emoji_1f4ed );
		emojiMap.put(128238, R.drawable.emoji_1f4ee );
		emojiMap.put(128230, R.drawable.emoji_1f4e6 );
		emojiMap.put(128221, R.drawable.emoji_1f4dd );
		emojiMap.put(128196, R.drawable.emoji_1f4c4 );
		emojiMap.put(128195, R.drawable.emoji_1f4c3 );
		emojiMap.put(128209, R.drawable.emoji_1f4d1 );
		emojiMap.put(128202, R.drawable.emoji_1f4ca );
		emojiMap.put(128200, R.drawable.emoji_1f4c8 );
		emojiMap.put(128201, R.drawable.emoji_1f4c9 );
		emojiMap.put(128220, R.drawable.emoji_1f4dc );
		emojiMap.put(128203, R.drawable.emoji_1f4cb );
		emojiMap.put(128197, R.drawable.emoji_1f4c5 );
		emojiMap.put(128198, R.drawable.emoji_1f4c6 );
		emojiMap.put(128199, R.drawable.emoji_1f4c7 );
		emojiMap.put(128193, R.drawable.emoji_1f4c1 );
		emojiMap.put(128194, R.drawable.emoji_1f4c2 );
		emojiMap.put(9986, R.drawable.emoji_2702 );
		emojiMap.put(128204, R.drawable.emoji_1f4cc );
		emojiMap.put(128206, R.drawable.emoji_1f4ce );
		emojiMap.put(10002, R.drawable.emoji_2712 );
		emojiMap.put(9999, R.drawable.emoji_270f );
		emojiMap.put(128207, R.drawable.emoji_1f4cf );
		emojiMap.put(128208, R.drawable.emoji_1f4d0 );
		emojiMap.put(128213, R.drawable.emoji_1f4d5 );
		emojiMap.put(128215, R.drawable.emoji_1f4d7 );
		emojiMap.put(128216, R.drawable.emoji_1f4d8 );
		emojiMap.put(128217, R.drawable.emoji_1f4d9 );
		emojiMap.put(128211, R.drawable.emoji_1f4d3 );
		emojiMap.put(128212, R.drawable.emoji_1f4d4 );
		emojiMap.put(128210, R.drawable.emoji_1f4d2 );
		emojiMap.put(128218, R.drawable.emoji_1f4da );
		emojiMap.put(128214, R.drawable.emoji_1f4d6 );
		emojiMap.put(128278, R.drawable.emoji_1f516 );
		emojiMap.put(128219, R.drawable.emoji_1f4db );
		emojiMap.put(128300, R.drawable.emoji_1f52c );
		emojiMap.put(128301, R.drawable.emoji_1f52d );
		emojiMap.put(128240, R.drawable.emoji_1f4f0 );
		emojiMap.put(127912, R.drawable.emoji_1f3a8 );
		emojiMap.put(127916, R.drawable.emoji_1f3ac );
		emojiMap.put(127908, R.drawable.emoji_1f3a4 );
		emojiMap.put(127911, R.drawable.emoji_1f3a7 );
		emojiMap.put(127932, R.drawable.emoji_1f3bc );
		emojiMap.put(127925, R.drawable.emoji_1f3b5 );
		emojiMap.put(127926, R.drawable.emoji_1f3b6 );
		emojiMap.put(127929, R.drawable.emoji_1f3b9 );
		emojiMap.put(127931, R.drawable.emoji_1f3bb );
		emojiMap.put(127930, R.drawable.emoji_1f3ba );
		emojiMap.put(127927, R.drawable.emoji_1f3b7 );
		emojiMap.put(127928, R.drawable.emoji_1f3b8 );
		emojiMap.put(128126, R.drawable.emoji_1f47e );
		emojiMap.put(127918, R.drawable.emoji_1f3ae );
		emojiMap.put(127183, R.drawable.emoji_1f0cf );
		emojiMap.put(127924, R.drawable.emoji_1f3b4 );
		emojiMap.put(126980, R.drawable.emoji_1f004 );
		emojiMap.put(127922, R.drawable.emoji_1f3b2 );
		emojiMap.put(127919, R.drawable.emoji_1f3af );
		emojiMap.put(127944, R.drawable.emoji_1f3c8 );
		emojiMap.put(127936, R.drawable.emoji_1f3c0 );
		emojiMap.put(9917, R.drawable.emoji_26bd );
		emojiMap.put(9918, R.drawable.emoji_26be );
		emojiMap.put(127934, R.drawable.emoji_1f3be );
		emojiMap.put(127921, R.drawable.emoji_1f3b1 );
		emojiMap.put(127945, R.drawable.emoji_1f3c9 );
		emojiMap.put(127923, R.drawable.emoji_1f3b3 );
		emojiMap.put(9971, R.drawable.emoji_26f3 );
		emojiMap.put(128693, R.drawable.emoji_1f6b5 );
		emojiMap.put(128692, R.drawable.emoji_1f6b4 );
		emojiMap.put(127937, R.drawable.emoji_1f3c1 );
		emojiMap.put(127943, R.drawable.emoji_1f3c7 );
		emojiMap.put(127942, R.drawable.emoji_1f3c6 );
		emojiMap.put(127935, R.drawable.emoji_1f3bf );
		emojiMap.put(127938, R.drawable.emoji_1f3c2 );
		emojiMap.put(127946, R.drawable.emoji_1f3ca );
		emojiMap.put(127940, R.drawable.emoji_1f3c4 );
		emojiMap.put(127907, R.drawable.emoji_1f3a3 );
		emojiMap.put(9749, R.drawable.emoji_2615 );
		emojiMap.put(127861, R.drawable.emoji_1f375 );
		emojiMap.put(127862, R.drawable.emoji_1f376 );
		emojiMap.put(127868, R.drawable.emoji_1f37c );
		emojiMap.put(127866, R.drawable.emoji_1f37a );
		emojiMap.put(127867, R.drawable.emoji_1f37b );
		emojiMap.put(127864, R.drawable.emoji_1f378 );
		emojiMap.put(127865, R.drawable.emoji_1f379 );
		emojiMap.put(127863, R.drawable.emoji_1f377 );
		emojiMap.put(127860, R.drawable.emoji_1f374 );
		emojiMap.put(127829, R.drawable.emoji_1f355 );
		emojiMap.put(127828, R.drawable.emoji_1f354 );
		emojiMap.put(127839, R.drawable.emoji_1f35f );
		emojiMap.put(127831, R.drawable.emoji_1f357 );
		emojiMap.put(127830, R.drawable.emoji_1f356 );
		emojiMap.put(127837, R.drawable.emoji_1f35d );
		emojiMap.put(127835, R.drawable.emoji_1f35b );
		emojiMap.put(127844, R.drawable.emoji_1f364 );
		emojiMap.put(127857, R.drawable.emoji_1f371 );
		emojiMap.put(127843, R.drawable.emoji_1f363 );
		emojiMap.put(127845, R.drawable.emoji_1f365 );
		emojiMap.put(127833, R.drawable.emoji_1f359 );
		emojiMap.put(127832, R.drawable.emoji_1f358 );
		emojiMap.put(127834, R.drawable.emoji_1f35a );
		emojiMap.put(127836, R.drawable.emoji_1f35c );
		emojiMap.put(127858, R.drawable.emoji_1f372 );
		emojiMap.put(127842, R.drawable.emoji_1f362 );
		emojiMap.put(127841, R.drawable.emoji_1f361 );
		emojiMap.put(127859, R.drawable.emoji_1f373 );
		emojiMap.put(127838, R.drawable.emoji_1f35e );
		emojiMap.put(127849, R.drawable.emoji_1f369 );
		emojiMap.put(127854, R.drawable.emoji_1f36e );
		emojiMap.put(127846, R.drawable.emoji_1f366 );
		emojiMap.put(127848, R.drawable.emoji_1f368 );
		emojiMap.put(127847, R.drawable.emoji_1f367 );
		emojiMap.put(127874, R.drawable.emoji_1f382 );
		emojiMap.put(127856, R.drawable.emoji_1f370 );
		emojiMap.put(127850, R.drawable.emoji_1f36a );
		emojiMap.put(127851, R.drawable.emoji_1f36b );
		emojiMap.put(127852, R.drawable.emoji_1f36c );
		emojiMap.put(127853, R.drawable.emoji_1f36d );
		emojiMap.put(127855, R.drawable.emoji_1f36f );
		emojiMap.put(127822, R.drawable.emoji_1f34e );
		emojiMap.put(127823, R.drawable.emoji_1f34f );
		emojiMap.put(127818, R.drawable.emoji_1f34a );
		emojiMap.put(127819, R.drawable.emoji_1f34b );
		emojiMap.put(127826, R.drawable.emoji_1f352 );
		emojiMap.put(127815, R.drawable.emoji_1f347 );
		emojiMap.put(127817, R.drawable.emoji_1f349 );
		emojiMap.put(127827, R.drawable.emoji_1f353 );
		emojiMap.put(127825, R.drawable.emoji_1f351 );
		emojiMap.put(127816, R.drawable.emoji_1f348 );
		emojiMap.put(127820, R.drawable.emoji_1f34c );
		emojiMap.put(127824, R.drawable.emoji_1f350 );
		emojiMap.put(127821, R.drawable.emoji_1f34d );
		emojiMap.put(127840, R.drawable.emoji_1f360 );
		emojiMap.put(127814, R.drawable.emoji_1f346 );
		emojiMap.put(127813, R.drawable.emoji_1f345 );
		emojiMap.put(127805, R.drawable.emoji_1f33d );
		emojiMap.put(127968, R.drawable.emoji_1f3e0 );
		emojiMap.put(127969, R.drawable.emoji_1f3e1 );
		emojiMap.put(127979, R.drawable.emoji_1f3eb );
		emojiMap.put(127970, R.drawable.emoji_1f3e2 );
		emojiMap.put(127971, R.drawable.emoji_1f3e3 );
		emojiMap.put(127973, R.drawable.emoji_1f3e5 );
		emojiMap.put(127974, R.drawable.emoji_1f3e6 );
		emojiMap.put(127978, R.drawable.emoji_1f3ea );
		emojiMap.put(127977, R.drawable.emoji_1f3e9 );
		emojiMap.put(127976, R.drawable.emoji_1f3e8 );
		emojiMap.put(128146, R.drawable.emoji_1f492 );
		emojiMap.put(9962, R.drawable.emoji_26ea );
		emojiMap.put(127980, R.drawable.emoji_1f3ec );
		emojiMap.put(127972, R.drawable.emoji_1f3e4 );
		emojiMap.put(127751, R.drawable.emoji_1f307 );
		emojiMap.put(127750, R.drawable.emoji_1f306 );
		emojiMap.put(127983, R.drawable.emoji_1f3ef );
		emojiMap.put(127984, R.drawable.emoji_1f3f0 );
		emojiMap.put(9978, R.drawable.emoji_26fa );
		emojiMap.put(127981, R.drawable.emoji_1f3ed );
		emojiMap.put(128508, R.drawable.emoji_1f5fc );
		emojiMap.put(128510, R.drawable.emoji_1f5fe );
		emojiMap.put(128507, R.drawable.emoji_1f5fb );
		emojiMap.put(127748, R.drawable.emoji_1f304 );
		emojiMap.put(127749, R.drawable.emoji_1f305 );
		emojiMap.put(127747, R.drawable.emoji_1f303 );
		emojiMap.put(128509, R.drawable.emoji_1f5fd );
		emojiMap.put(127753, R.drawable.emoji_1f309 );
		emojiMap.put(127904, R.drawable.emoji_1f3a0 );
		emojiMap.put(127905, R.drawable.emoji_1f3a1 );
		emojiMap.put(9970, R.drawable.emoji_26f2 );
		emojiMap.put(127906, R.drawable.emoji_1f3a2 );
		emojiMap.put(128674, R.drawable.emoji_1f6a2 );
		emojiMap.put(9973, R.drawable.emoji_26f5 );
		emojiMap.put(128676, R.drawable.emoji_1f6a4 );
		emojiMap.put(128675, R.drawable.emoji_1f6a3 );
		emojiMap.put(9875, R.drawable.emoji_2693 );
		emojiMap.put(128640, R.drawable.emoji_1f680 );
		emojiMap.put(9992, R.drawable.emoji_2708 );
		emojiMap.put(128186, R.drawable.emoji_1f4ba );
		emojiMap.put(128641, R.drawable.emoji_1f681 );
		emojiMap.put(128642, R.drawable.emoji_1f682 );
		emojiMap.put(128650, R.drawable.emoji_1f68a );
		emojiMap.put(128649, R.drawable.emoji_1f689 );
		emojiMap.put(128670, R.drawable.emoji_1f69e );
		emojiMap.put(128646, R.drawable.emoji_1f686 );
		emojiMap.put(128644, R.drawable.emoji_1f684 );
		emojiMap.put(128645, R.drawable.emoji_1f685 );
		emojiMap.put(128648, R.drawable.emoji_1f688 );
		emojiMap.put(128647, R.drawable.emoji_1f687 );
		emojiMap.put(128669, R.drawable.emoji_1f69d );
		emojiMap.put(128651, R.drawable.emoji_1f68b );
		emojiMap.put(128643, R.drawable.emoji_1f683 );
		emojiMap.put(128654, R.drawable.emoji_1f68e );
		emojiMap.put(128652, R.drawable.emoji_1f68c );
		emojiMap.put(128653, R.drawable.emoji_1f68d );
		emojiMap.put(128665, R.drawable.emoji_1f699 );
		emojiMap.put(128664, R.drawable.emoji_1f698 );
		emojiMap.put(128663, R.drawable.emoji_1f697 );
		emojiMap.put(128661, R.drawable.emoji_1f695 );
		emojiMap.put(128662, R.drawable.emoji_1f696 );
		emojiMap.put(128667, R.drawable.emoji_1f69b );
		emojiMap.put(128666, R.drawable.emoji_1f69a );
		emojiMap.put(128680, R.drawable.emoji_1f6a8 );
		emojiMap.put(128659, R.drawable.emoji_1f693 );
		emojiMap.put(128660, R.drawable.emoji_1f694 );
		emojiMap.put(128658, R.drawable.emoji_1f692 );
		emojiMap.put(128657, R.drawable.emoji_1f691 );
		emojiMap.put(128656, R.drawable.emoji_1f690 );
		emojiMap.put(128690, R.drawable.emoji_1f6b2 );
		emojiMap.put(128673, R.drawable.emoji_1f6a1 );
		emojiMap.put(128671, R.drawable.emoji_1f69f );
		emojiMap.put(128672, R.drawable.emoji_1f6a0 );
		emojiMap.put(128668, R.drawable.emoji_1f69c );
		emojiMap.put(128136, R.drawable.emoji_1f488 );
		emojiMap.put(128655, R.drawable.emoji_1f68f );
		emojiMap.put(127915, R.drawable.emoji_1f3ab );
		emojiMap.put(128678, R.drawable.emoji_1f6a6 );
		emojiMap.put(128677, R.drawable.emoji_1f6a5 );
		emojiMap.put(9888, R.drawable.emoji_26a0 );
		emojiMap.put(128679, R.drawable.emoji_1f6a7 );
		emojiMap.put(128304, R.drawable.emoji_1f530 );
		emojiMap.put(9981, R.drawable.emoji_26fd );
		emojiMap.put(127982, R.drawable.emoji_1f3ee );
		emojiMap.put(127920, R.drawable.emoji_1f3b0 );
		emojiMap.put(9832, R.drawable.emoji_2668 );
		emojiMap.put(128511, R.drawable.emoji_1f5ff );
		emojiMap.put(127914, R.drawable.emoji_1f3aa );
		emojiMap.put(127917, R.drawable.emoji_1f3ad );
		emojiMap.put(128205, R.drawable.emoji_1f4cd );
		emojiMap.put(128681, R.drawable.emoji_1f6a9 );
		// Flag entries pack two regional-indicator code points: the first one's low 16 bits go in
		// the upper half and the second one's low 16 bits in the lower half. For 0x1F1EF followed
		// by 0x1F1F5 that gives 0xF1EFF1F5. Its top bit is set, so as a Java int it is 4059034101
		// - 2^32 = -235933195. These are the only negative keys, and spannableForEmojiAtIndex's
		// composite branch turns them back into characters.
		emojiMap.put(-235933195, R.drawable.emoji_1f1ef_1f1f5 );
		emojiMap.put(-235867657, R.drawable.emoji_1f1f0_1f1f7 );
		emojiMap.put(-236326422, R.drawable.emoji_1f1e9_1f1ea );
		emojiMap.put(-236391949, R.drawable.emoji_1f1e8_1f1f3 );
		emojiMap.put(-235212296, R.drawable.emoji_1f1fa_1f1f8 );
		emojiMap.put(-236195337, R.drawable.emoji_1f1eb_1f1f7 );
		emojiMap.put(-236260872, R.drawable.emoji_1f1ea_1f1f8 );
		emojiMap.put(-235998727, R.drawable.emoji_1f1ee_1f1f9 );
		emojiMap.put(-235408902, R.drawable.emoji_1f1f7_1f1fa );
		emojiMap.put(-236129817, R.drawable.emoji_1f1ec_1f1e7 );
		// Keycap entries put the base character in the upper half and U+20E3 in the lower half.
		// '1' is 0x31, so 0x31 << 16 | 0x20E3 = 0x3120E3 = 3219683. The upper bits make key &
		// 0xFFFE0000 non-zero, which is how spannableForEmojiAtIndex knows to emit two characters.
		emojiMap.put(3219683, R.drawable.emoji_31_20e3 );
		emojiMap.put(3285219, R.drawable.emoji_32_20e3 );
		emojiMap.put(3350755, R.drawable.emoji_33_20e3 );
		emojiMap.put(3416291, R.drawable.emoji_34_20e3 );
		emojiMap.put(3481827, R.drawable.emoji_35_20e3 );
		emojiMap.put(3547363, R.drawable.emoji_36_20e3 );
		emojiMap.put(3612899, R.drawable.emoji_37_20e3 );
		emojiMap.put(3678435, R.drawable.emoji_38_20e3 );
		emojiMap.put(3743971, R.drawable.emoji_39_20e3 );
		// '0' is 0x30, giving 0x3020E3 = 3154147. Because its key is lower, it sorts before the
		// '1' entry even though it is inserted after the other digits.
		emojiMap.put(3154147, R.drawable.emoji_30_20e3 );
		emojiMap.put(128287, R.drawable.emoji_1f51f );
		emojiMap.put(128290, R.drawable.emoji_1f522 );
		// '#' is 0x23, so the key is 2·1048576 + 3·65536 + 0x20E3 = 2302179. applySpanAtOffset
		// accepts '#' as a keycap base alongside the digits.
		emojiMap.put(2302179, R.drawable.emoji_23_20e3 );
		emojiMap.put(128291, R.drawable.emoji_1f523 );
		emojiMap.put(11014, R.drawable.emoji_2b06 );
		emojiMap.put(11015, R.drawable.emoji_2b07 );
		emojiMap.put(11013, R.drawable.emoji_2b05 );
		emojiMap.put(10145, R.drawable.emoji_27a1 );
		emojiMap.put(128288, R.drawable.emoji_1f520 );
		emojiMap.put(128289, R.drawable.emoji_1f521 );
		emojiMap.put(128292, R.drawable.emoji_1f524 );
		emojiMap.put(8599, R.drawable.emoji_2197 );
		emojiMap.put(8598, R.drawable.emoji_2196 );
		emojiMap.put(8600, R.drawable.emoji_2198 );
		emojiMap.put(8601, R.drawable.emoji_2199 );
		emojiMap.put(8596, R.drawable.emoji_2194 );
		emojiMap.put(8597, R.drawable.emoji_2195 );
		emojiMap.put(128260, R.drawable.emoji_1f504 );
		emojiMap.put(9664, R.drawable.emoji_25c0 );
		emojiMap.put(9654, R.drawable.emoji_25b6 );
		emojiMap.put(128316, R.drawable.emoji_1f53c );
		emojiMap.put(128317, R.drawable.emoji_1f53d );
		emojiMap.put(8617, R.drawable.emoji_21a9 );
		emojiMap.put(8618, R.drawable.emoji_21aa );
		emojiMap.put(8505, R.drawable.emoji_2139 );
		emojiMap.put(9194, R.drawable.emoji_23ea );
		emojiMap.put(9193, R.drawable.emoji_23e9 );
		emojiMap.put(9195, R.drawable.emoji_23eb );
		emojiMap.put(9196, R.drawable.emoji_23ec );
		emojiMap.put(10549, R.drawable.emoji_2935 );
		emojiMap.put(10548, R.drawable.emoji_2934 );
		emojiMap.put(127383, R.drawable.emoji_1f197 );
		emojiMap.put(128256, R.drawable.emoji_1f500 );
		emojiMap.put(128257, R.drawable.emoji_1f501 );
		emojiMap.put(128258, R.drawable.emoji_1f502 );
		emojiMap.put(127381, R.drawable.emoji_1f195 );
		emojiMap.put(127385, R.drawable.emoji_1f199 );
		emojiMap.put(127378, R.drawable.emoji_1f192 );
		emojiMap.put(127379, R.drawable.emoji_1f193 );
		emojiMap.put(127382, R.drawable.emoji_1f196 );
		emojiMap.put(128246, R.drawable.emoji_1f4f6 );
		emojiMap.put(127910, R.drawable.emoji_1f3a6 );
		emojiMap.put(127489, R.drawable.emoji_1f201 );
		emojiMap.put(127535, R.drawable.emoji_1f22f );
		emojiMap.put(127539, R.drawable.emoji_1f233 );
		emojiMap.put(127541, R.drawable.emoji_1f235 );
		emojiMap.put(127540, R.drawable.emoji_1f234 );
		emojiMap.put(127538, R.drawable.emoji_1f232 );
		emojiMap.put(127568, R.drawable.emoji_1f250 );
		emojiMap.put(127545, R.drawable.emoji_1f239 );
		emojiMap.put(127546, R.drawable.emoji_1f23a );
		emojiMap.put(127542, R.drawable.emoji_1f236 );
		emojiMap.put(127514, R.drawable.emoji_1f21a );
		emojiMap.put(128699, R.drawable.emoji_1f6bb );
		emojiMap.put(128697, R.drawable.emoji_1f6b9 );
		emojiMap.put(128698, R.drawable.emoji_1f6ba );
		emojiMap.put(128700, R.drawable.emoji_1f6bc );
		emojiMap.put(128702, R.drawable.emoji_1f6be );
		emojiMap.put(128688, R.drawable.emoji_1f6b0 );
		emojiMap.put(128686, R.drawable.emoji_1f6ae );
		emojiMap.put(127359, R.drawable.emoji_1f17f );
		emojiMap.put(9855, R.drawable.emoji_267f );
		emojiMap.put(128685, R.drawable.emoji_1f6ad );
		emojiMap.put(127543, R.drawable.emoji_1f237 );
		emojiMap.put(127544, R.drawable.emoji_1f238 );
		emojiMap.put(127490, R.drawable.emoji_1f202 );
		emojiMap.put(9410, R.drawable.emoji_24c2 );
		emojiMap.put(128706, R.drawable.emoji_1f6c2 );
		emojiMap.put(128708, R.drawable.emoji_1f6c4 );
		emojiMap.put(128709, R.drawable.emoji_1f6c5 );
		emojiMap.put(128707, R.drawable.emoji_1f6c3 );
		emojiMap.put(127569, R.drawable.emoji_1f251 );
		emojiMap.put(12953, R.drawable.emoji_3299 );
		emojiMap.put(12951, R.drawable.emoji_3297 );
		emojiMap.put(127377, R.drawable.emoji_1f191 );
		emojiMap.put(127384, R.drawable.emoji_1f198 );
		emojiMap.put(127380, R.drawable.emoji_1f194 );
		emojiMap.put(128683, R.drawable.emoji_1f6ab );
		emojiMap.put(128286, R.drawable.emoji_1f51e );
		emojiMap.put(128245, R.drawable.emoji_1f4f5 );
		emojiMap.put(128687, R.drawable.emoji_1f6af );
		emojiMap.put(128689, R.drawable.emoji_1f6b1 );
		emojiMap.put(128691, R.drawable.emoji_1f6b3 );
		emojiMap.put(128695, R.drawable.emoji_1f6b7 );
		emojiMap.put(128696, R.drawable.emoji_1f6b8 );
		emojiMap.put(9940, R.drawable.emoji_26d4 );
		emojiMap.put(10035, R.drawable.emoji_2733 );
		emojiMap.put(10055, R.drawable.emoji_2747 );
		emojiMap.put(10062, R.drawable.emoji_274e );
		emojiMap.put(9989, R.drawable.emoji_2705 );
		emojiMap.put(10036, R.drawable.emoji_2734 );
		emojiMap.put(128159, R.drawable.emoji_1f49f );
		emojiMap.put(127386, R.drawable.emoji_1f19a );
		emojiMap.put(128243, R.drawable.emoji_1f4f3 );
		emojiMap.put(128244, R.drawable.emoji_1f4f4 );
		emojiMap.put(127344, R.drawable.emoji_1f170 );
		emojiMap.put(127345, R.drawable.emoji_1f171 );
		emojiMap.put(127374, R.drawable.emoji_1f18e );
		emojiMap.put(127358, R.drawable.emoji_1f17e );
		emojiMap.put(128160, R.drawable.emoji_1f4a0 );
		emojiMap.put(10175, R.drawable.emoji_27bf );
		emojiMap.put(9851, R.drawable.emoji_267b );
		emojiMap.put(9800, R.drawable.emoji_2648 );
		emojiMap.put(9801, R.drawable.emoji_2649 );
		emojiMap.put(9802, R.drawable.emoji_264a );
		emojiMap.put(9803, R.drawable.emoji_264b );
		emojiMap.put(9804, R.drawable.emoji_264c );
		emojiMap.put(9805, R.drawable.emoji_264d );
		emojiMap.put(9806, R.drawable.emoji_264e );
		emojiMap.put(9807, R.drawable.emoji_264f );
		emojiMap.put(9808, R.drawable.emoji_2650 );
		emojiMap.put(9809, R.drawable.emoji_2651 );
		emojiMap.put(9810, R.drawable.emoji_2652 );
		emojiMap.put(9811, R.drawable.emoji_2653 );
		emojiMap.put(9934, R.drawable.emoji_26ce );
		emojiMap.put(128303, R.drawable.emoji_1f52f );
		emojiMap.put(127975, R.drawable.emoji_1f3e7 );
		emojiMap.put(128185, R.drawable.emoji_1f4b9 );
		emojiMap.put(128178, R.drawable.emoji_1f4b2 );
		emojiMap.put(128177, R.drawable.emoji_1f4b1 );
		// 169 (0xA9) and 174 (0xAE) are the smallest plain keys. buildEmojiString's first range,
		// 0xA9–0xAE, lets them through. The other four units in that range find no entry and
		// consume one character.
		emojiMap.put(169, R.drawable.emoji_a9 );
		emojiMap.put(174, R.drawable.emoji_ae );
		// 8482 is 0x2122, inside the 0x203C–0x3299 range that buildEmojiString checks, so it is
		// looked up as a single unit.
		emojiMap.put(8482, R.drawable.emoji_2122 );
		emojiMap.put(10060, R.drawable.emoji_274c );
		emojiMap.put(8252, R.drawable.emoji_203c );
		emojiMap.put(8265, R.drawable.emoji_2049 );
		emojiMap.put(10071, R.drawable.emoji_2757 );
		emojiMap.put(10067, R.drawable.emoji_2753 );
		emojiMap.put(10069, R.drawable.emoji_2755 );
		emojiMap.put(10068, R.drawable.emoji_2754 );
		emojiMap.put(11093, R.drawable.emoji_2b55 );
		emojiMap.put(128285, R.drawable.emoji_1f51d );
		emojiMap.put(128282, R.drawable.emoji_1f51a );
		emojiMap.put(128281, R.drawable.emoji_1f519 );
		emojiMap.put(128283, R.drawable.emoji_1f51b );
		emojiMap.put(128284, R.drawable.emoji_1f51c );
		emojiMap.put(128259, R.drawable.emoji_1f503 );
		emojiMap.put(128347, R.drawable.emoji_1f55b );
		emojiMap.put(128359, R.drawable.emoji_1f567 );
		emojiMap.put(128336, R.drawable.emoji_1f550 );
		emojiMap.put(128348, R.drawable.emoji_1f55c );
		emojiMap.put(128337, R.drawable.emoji_1f551 );
		emojiMap.put(128349, R.drawable.emoji_1f55d );
		emojiMap.put(128338, R.drawable.emoji_1f552 );
		emojiMap.put(128350, R.drawable.emoji_1f55e );
		emojiMap.put(128339, R.drawable.emoji_1f553 );
		emojiMap.put(128351, R.drawable.emoji_1f55f );
		emojiMap.put(128340, R.drawable.emoji_1f554 );
		emojiMap.put(128352, R.drawable.emoji_1f560 );
		emojiMap.put(128341, R.drawable.emoji_1f555 );
		emojiMap.put(128342, R.drawable.emoji_1f556 );
		emojiMap.put(128343, R.drawable.emoji_1f557 );
		emojiMap.put(128344, R.drawable.emoji_1f558 );
		emojiMap.put(128345, R.drawable.emoji_1f559 );
		emojiMap.put(128346, R.drawable.emoji_1f55a );
		emojiMap.put(128353, R.drawable.emoji_1f561 );
		emojiMap.put(128354, R.drawable.emoji_1f562 );
		emojiMap.put(128355, R.drawable.emoji_1f563 );
		emojiMap.put(128356, R.drawable.emoji_1f564 );
		emojiMap.put(128357, R.drawable.emoji_1f565 );
		emojiMap.put(128358, R.drawable.emoji_1f566 );
		emojiMap.put(10006, R.drawable.emoji_2716 );
		emojiMap.put(10133, R.drawable.emoji_2795 );
		emojiMap.put(10134, R.drawable.emoji_2796 );
		emojiMap.put(10135, R.drawable.emoji_2797 );
		emojiMap.put(9824, R.drawable.emoji_2660 );
		emojiMap.put(9829, R.drawable.emoji_2665 );
		emojiMap.put(9827, R.drawable.emoji_2663 );
		emojiMap.put(9830, R.drawable.emoji_2666 );
		emojiMap.put(128174, R.drawable.emoji_1f4ae );
		emojiMap.put(128175, R.drawable.emoji_1f4af );
		emojiMap.put(10004, R.drawable.emoji_2714 );
		emojiMap.put(9745, R.drawable.emoji_2611 );
		emojiMap.put(128280, R.drawable.emoji_1f518 );
		emojiMap.put(128279, R.drawable.emoji_1f517 );
		emojiMap.put(10160, R.drawable.emoji_27b0 );
		emojiMap.put(12336, R.drawable.emoji_3030 );
		emojiMap.put(12349, R.drawable.emoji_303d );
		emojiMap.put(128305, R.drawable.emoji_1f531 );
		emojiMap.put(9724, R.drawable.emoji_25fc );
		emojiMap.put(9723, R.drawable.emoji_25fb );
		emojiMap.put(9726, R.drawable.emoji_25fe );
		emojiMap.put(9725, R.drawable.emoji_25fd );
		emojiMap.put(9642, R.drawable.emoji_25aa );
		emojiMap.put(9643, R.drawable.emoji_25ab );
		emojiMap.put(128314, R.drawable.emoji_1f53a );
		emojiMap.put(128306, R.drawable.emoji_1f532 );
		emojiMap.put(128307, R.drawable.emoji_1f533 );
		emojiMap.put(9899, R.drawable.emoji_26ab );
		emojiMap.put(9898, R.drawable.emoji_26aa );
		emojiMap.put(128308, R.drawable.emoji_1f534 );
		emojiMap.put(128309, R.drawable.emoji_1f535 );
		emojiMap.put(128315, R.drawable.emoji_1f53b );
		emojiMap.put(11036, R.drawable.emoji_2b1c );
		emojiMap.put(11035, R.drawable.emoji_2b1b );
		emojiMap.put(128310, R.drawable.emoji_1f536 );
		emojiMap.put(128311, R.drawable.emoji_1f537 );
		emojiMap.put(128312, R.drawable.emoji_1f538 );
		emojiMap.put(128313, R.drawable.emoji_1f539 );
	}
	
	/**
	 * This list and the four that follow are plain int arrays kept in the order written. final
	 * fixes only the array reference, so any caller can still overwrite an element.
	 */
	static public final int[] peopleEmojis = {
		691,	690,	687,	697,	48,	696,	700,	711,	713,	710,	712,	715,	716,	714,	738,	688,	707,	699,	705,
		717,	722,	721,	689,	732,	729,	724,	735,	692,	706,	728,	730,	727,	736,	719,	720,	723,	709,	693,
		698,	742,	701,	739,	740,	737,	718,	725,	726,	695,	471,	733,	731,	703,	708,	734,	741,	694,	702,
		704,	458,	459,	454,	463,	474,	462,	446,	447,	448,	449,	460,	461,	457,	468,	464,	745,	743,	746,
		748,	747,	751,	750,	744,	749,	465,	466,	755,	756,	757,	472,	469,	513,	633,	96,	190,	515,	509,
		506,	510,	511,	508,	512,	410,	409,	411,	413,	412,	421,	422,	420,	418,	89,	91,	419,	90,	424,
		414,	415,	417,	416,	759,	762,	47,		423,	514,	817,	322,	475,	451,	450,	452,	453,	487,	489,
		455,	753,	752,	473,	758,	478,	479,	477,	456,	761,	760,	754,	296,	425,	426,	439,	438,	441,	440,
		442,	429,	428,	434,	431,	316,	430,	432,	433,	532,	436,	437,	435,	427,	267,	161,	476,	499,	497,
		500,	498,	107,	492,	495,	491,	493,	494,	502,	496,	484,	483,	485,	486,	444,	445,	516,	443,	517
	};
	static public final int[] natureEmojis = {
		400,	404,	395,	391,	403,	394,	402,	393,	386,	405,	401,	407,	392,	369,	399,	364,	398,	363,	370,	406,	385,
		384,	382,	383,	381,	366,	359,	380,	373,	375,	374,	376,	358,	371,	372,	378,	377,	390,	397,	357,	350,	361,
		346,	349,	351,	353,	355,	360,	362,	365,	367,	368,	347,	348,	396,	379,	356,	389,	388,	352,	354,	387,	408,
		488,
		198,	197,	206,	199,	201,	200,	207,	209,	208,	205,	204,	210,	196,	195,	193,	194,	191,	192,	202,	175,	189,
		188,	185,	176,	177,	178,	179,	180,	181,	182,	183,	187,	186,	184,	172,	173,	174,	170,	171,
		121,	41,		76,		42,		70,		45,		99,		75,		159,	160,	167,	169
	};
	static public final int[] objectEmojis = {
		280,	501,	281,	285,	286,	282,	273,	274,	283,	284,	270,	467,	272,	271,	268,	278,	276,	277,	275,	279,
		642,	292,	591,	592,	595,	535,	536,	533,	534,	531,	585,	43,		566,	567,	568,	569,	593,	594,	606,	605,
		604,	603,	616,	617,	570,	571,	31,		25,		30,		24,		615,	614,	611,	612,	613,	610,	505,	634,	602,
		601,	608,	607,	609,	828,	827,	826,	824,	635,	637,	636,	805,	807,	507,	639,	638,	482,	481,	520,	524,
		525,	527,	526,	523,	528,	586,	575,	573,	572,	88,		577,	576,	583,	579,	578,	580,	581,	582,	574,	565,
		540,	539,	553,	546,	544,	545,	564,	547,	541,	542,	543,	537,	538,	85,		548,	550,	93,		92,		551,	552,
		557,	559,	560,	561,	555,	556,	554,	562,	558,	618,	563,	640,	641,	584,	295,	299,	291,	294,	315,	308,
		309,	312,	314,	313,	310,	311,	470,	301,	128,	307,	127,	305,	302,	326,	319,	73,		74,		317,	304,
		327,	306,	81,		816,	815,	320,	325,	324,	318,	321,	328,	323,	290,	46,		259,	260,	266,	264,	265,
		262,	263,	261,	258,	227,	226,	237,	229,	228,	235,	233,	242,	255,	241,	243,	231,	230,	232,	234,	256,	240,
		239,	257,	236,	247,	252,	244,	246,	245,	269,	254,	248,	249,	250,	251,	253,	220,	221,	216,	217,	224,	213,
		215,	225,	223,	214,	218,	222,	219,	238,	212,	211,	203
	};
	static public final int[] placeEmojis = {
		329,	330,	340,	331,	332,	334,	335,	339,	338,	337,	490,	79,		341,	333,	166,	165,	344,	345,
		83,		342,	683,	685,	682,	163,	164,	162,	684,	168,	287,	288,	80,		289,	797,	82,		799,
		798,	68,		763,	87,		530,	764,	765,	773,	772,	793,	769,	767,	768,	771,	770,	792,	774,	766,	777,
		775,	776,	788,	787,	786,	784,	785,	790,	789,	803,	782,	783,	781,	780,	779,	813,	796,	794,	795,
		791,	480,	778,	298,	801,	800,	69,		802,	644,	84,		343,	303,	65,		686,	297,	300,	549,	804,
						6,		7,		1,		0,		9,		3,		2,		5,		8,		4
	};
	static public final int[] symbolEmojis = {
		835,	836,	837,	838,	839,	840,	841,	842,	843,	834,	627,	630,	833,	631,	117,	118,	116,	111,
		628,	629,	632,	19,		18,		20,		21,		16,		17,		600,	36,		35,		656,	657,	22,		23,
		15,		27,		26,		28,		29,		115,	114,	140,	596,	597,	598,	138,	142,	135,	136,	139,
		590,	293,	144,	147,	149,	151,	150,	148,	157,	155,	156,	152,	146,	822,	820,	821,	823,	825,
		811,	809,	132,	67,		808,	153,	154,	145,	32,		829,	831,	832,	830,	158,	126,	125,	134,
		141,	137,	806,	626,	589,	810,	812,	814,	818,	819,	78,		97,		100,	102,	86,		98,		503,
		143,	587,	588,	129,	130,	133,	131,	504,	113,	66,		49,		50,		51,		52,		53,
		54,		55,		56,		57,		58,		59,		60,		77,		643,	336,	529,	522,	521,	10,		11,		14,
		101,	12,		13,		106,	103,	105,	104,	122,	625,	622,	621,	623,	624,	599,
		669,	681,	658,	670,	659,	671,	660,	672,	661,	673,	662,	674,	663,	664,	665,	666,	667,	668,
		675,	676,	677,	678,	679,	680,	95,		108,	109,	110,	61,		63,		62,		64,		518,	519,	94,
		44,		620,	619,	112,	123,	124,	645,	38,		37,		40,		39,		33,		34,		654,
		646,	647,	72,		71,		648,	649,	655,	120,	119,	650,	651,	652,	653
	};
	
	/**
	 * Matches exactly one character whose value is 0 through 127. It has no quantifier, so
	 * matches() succeeds only on a one-character input, while find() reports the first ASCII
	 * character anywhere.
	 */
	static public final Pattern ASCII = Pattern.compile("[\\x00-\\x7f]");
		
	/**
	 * Builds the characters for the entry at position index of emojiMap and spans them with that
	 * entry's drawable. index counts positions in ascending key order and is valid from 0 to
	 * emojiMap.size() - 1. Index 0 is therefore a flag entry, not the first put in the static
	 * block. ctx and size are passed unchanged to AROEmojiSpan. The returned string is 1, 2 or 4
	 * UTF-16 units long: one for a BMP key, two for a supplementary code point or a keycap, and
	 * four for a flag.
	 */
	static public SpannableString spannableForEmojiAtIndex(int index, Context ctx, int size)
	{
		// Starts empty; whichever branch runs below appends to it.
		String result = "";
		
		// keyAt reads the sorted key array, and the later valueAt call with the same index returns
		// the matching drawable id.
		int key = emojiMap.keyAt(index);
		
		// Plain keys in the table are all below 0x20000, so bits 17 and up are clear. Keycap keys,
		// whose upper half is 0x23 or 0x30–0x39, always have bit 17, 20 or 21 set. Flag keys are
		// negative, so bit 31 is set.
		if ( ( key & 0xFFFE0000 ) != 0 )
		{
			// This key is a composite - so we need to build up the string
			int trailCodePoint = key & 0xFFFF;
			// Only the low 16 bits were kept when packing, so the plane bit is restored here. A
			// flag half such as 0xF1F5 has bit 15 set and becomes 0x1F1F5. The keycap half 0x20E3
			// has bit 15 clear and stays a BMP character. This depends on every packed
			// supplementary half lying in plane 1 and every packed BMP half being below 0x8000.
			if ( ( trailCodePoint & 0x8000 ) != 0 )
				trailCodePoint |= 0x10000;
			
			// key >> 16 is an arithmetic shift, so for the negative flag keys it fills with sign
			// bits. The 0xFFFF mask discards them, leaving 0xF1EF from 0xF1EFF1F5 and 0x31 from
			// 0x3120E3.
			int leadCodePoint = ( key >>16 ) & 0xFFFF;
			if ( ( leadCodePoint & 0x8000 ) != 0 )
				leadCodePoint |= 0x10000;
			
			// The lead is emitted before the trail, matching the order applySpanAtOffset reads
			// them. Character.toChars yields a surrogate pair for 0x1F1EF and a single char for
			// 0x31.
			result += String.valueOf(Character.toChars(leadCodePoint));
			result += String.valueOf(Character.toChars(trailCodePoint));
		}
		else
			result += String.valueOf(Character.toChars(key));

		// Wraps the built text so a span can be attached; the span set next covers every unit,
		// from 0 to the string's length.
		SpannableString retval = new SpannableString(result);
		
		// With SPAN_INCLUSIVE_EXCLUSIVE, text later inserted right at the start joins the span,
		// while text inserted at the end stays outside it.
		retval.setSpan(new AROEmojiSpan(ctx, emojiMap.valueAt(index), size), 0, retval.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		return retval;
	}
	
	/**
	 * Examines the code units starting at offset and, if they form a key in emojiMap, sets an
	 * AROEmojiSpan over exactly those units. It returns how many units were examined, 1, 2 or 4,
	 * whether or not a span was set, and buildEmojiString adds that count to its index. offset
	 * must be below text.length(), because charAt is called on it without a check. Decoding tries
	 * three forms in order: a surrogate pair, possibly followed by a second flag half; a digit or
	 * '#' followed by U+20E3; and otherwise the single unit.
	 */
	static public int applySpanAtOffset(SpannableString text, int offset, Context ctx, int size)
	{
		// lo stays 0 when offset is the last unit. 0 can never pass the low-surrogate test or
		// equal 0x20E3, so the end of the string needs no separate case.
		char hi = 0x0000;
		char lo = 0x0000;
		
		int codePoint = 0x0000;
		// Counts the units consumed. It starts at 1 so that an unrecognised unit still advances
		// the caller by one, and each recognised form adds its extra units.
		int retval = 1;
		// Holds the drawable id taken from emojiMap, and 0 means no match.
		int drawableId = 0;
		
		// Reads offset without a check, so an offset at or past the end throws
		// IndexOutOfBoundsException.
		hi = text.charAt(offset);
		// Guards the look-ahead read; without it, the last unit of the text would throw.
		if ( text.length() > offset + 1 )
		{
			// This second unit feeds both the surrogate-pair test and the keycap test.
			lo = text.charAt(offset + 1);
		}
		
		// Process a supplementary code point if (hi, lo) is a surrogate pair
		if ( ( ( hi & 0xFC00 ) == 0xD800 ) && ( ( lo & 0xFC00 ) == 0xDC00 ) )
		{
			// Standard UTF-16 decode: ten bits from each surrogate, plus 0x10000. For hi 0xD83D
			// and lo 0xDE04: 0x3D << 10 = 0xF400, OR with 0x204 gives 0xF604, and adding 0x10000
			// gives 0x1F604 (128516), which has an entry in the table.
			codePoint = ( hi & 0x03FF ) << 10;
			codePoint |= lo & 0x03FF;
			codePoint += 0x10000;
			
			// The low surrogate is now consumed, so at least two units are reported even if no key
			// matches.
			++retval;
			// We have a surrogate pair, check to see if it can start a flag pair
			if ( ( ( codePoint >= 0x1F1E8 ) && ( codePoint <= 0x1F1F0 ) && ( codePoint != 0x1F1ED ) ) || ( codePoint == 0x1F1F7 ) || ( codePoint == 0x1F1FA ) )
			{	// possible flag, check if the next two code units form a regional indicator
				// The test just above accepts exactly the ten first halves used by flag keys in
				// the table: 0x1F1E8–0x1F1F0 except 0x1F1ED, plus 0x1F1F7 and 0x1F1FA. A code
				// point that passes is never looked up on its own. If fewer than two units follow,
				// or they are not a surrogate pair, or the packed key is absent, drawableId stays
				// 0 and 2 is returned with no span.
				if ( text.length() > offset + 3 )
				{
					// Reuses hi and lo for the next pair; their old values are no longer needed
					// because codePoint already holds the first code point.
					hi = text.charAt(offset + 2);
					lo = text.charAt(offset + 3);
					if ( ( ( hi & 0xFC00 ) == 0xD800 ) && ( ( lo & 0xFC00 ) == 0xDC00 ) )
					{
						// Decodes the second pair without adding 0x10000, so 0xD83C followed by
						// 0xDDF5 gives 0x3C << 10 | 0x1F5 = 0xF1F5. The >> 8 == 0xF1 test that
						// follows lets through any second code point from 0x1F100 to 0x1F1FF, so
						// the map lookup is what finally decides.
						int flag1Idx = hi & 0x03FF;
						flag1Idx <<= 10;
						flag1Idx |= lo & 0x03FF;
						// Second code point without the 0x10000 offset, so a regional indicator is 0xF1xx
						if ( ( flag1Idx >> 8 ) == 0xF1 )
						{	// Key is the low 16 bits of the first code point followed by the second
							// The upper half is the first code point's low 16 bits and the lower
							// half is the second's offset value: (0x1F1EF & 0xFFFF) << 16 | 0xF1F5
							// = 0xF1EFF1F5, which is -235933195, the same key the table stores.
							int flagCompoundKey = ( ( codePoint & 0xFFFF ) << 16 ) | flag1Idx;
							// Yields 0 when the packed pair is not one of the listed flags, which
							// leaves the result unspanned.
							drawableId = emojiMap.get(flagCompoundKey);
							
							// Did we find it and if we did then add 2 consumed chars
							if ( drawableId != 0 )
							{
								// Adds the second pair to give 4, so the caller skips both flag
								// halves instead of re-reading the second one as a new start.
								retval += 2;
							}
						}
					}
				}
			}
			else
			{	// Not a flag code point, do a plain code point lookup
				// Any other supplementary code point is looked up directly. With 0x1F604 this
				// finds a drawable, and the span covers two units.
				drawableId = emojiMap.get(codePoint);
			}
		}
		else if ( ( hi >= '0' ) && ( hi <= '9' ) || ( hi == '#' ) )
		{
			// A digit or '#' counts only when U+20E3 follows immediately. Otherwise nothing is
			// looked up and 1 is returned, so bare digits in the text stay unspanned.
			if ( lo == (char)0x20E3 )
			{
				// Both units are consumed only once the keycap mark is confirmed.
				++retval;
				// Packs the key the same way the table does: '5' (0x35) << 16 | 0x20E3 = 0x3520E3
				// = 3481827.
				codePoint = hi << 16;
				codePoint |= lo;
				
				// An absent keycap key gives 0 and no span, but 2 is still returned.
				drawableId = emojiMap.get(codePoint);
			}
		}
		else
		{	// hi is a single BMP code unit
			// The char widens to its int value, so '©' (0xA9) looks up key 169. A high surrogate
			// without a low surrogate after it also lands here. No key lies in 0xD800–0xDBFF, so
			// it finds nothing and advances by one.
			drawableId = emojiMap.get(hi);
		}
		
		// If the index was something, apply the span
		if ( drawableId != 0 )
		{
			// The span runs from offset to offset + retval, exactly the units consumed. A flag
			// span therefore holds all four units, and a keycap span holds both characters.
			text.setSpan(new AROEmojiSpan(ctx, drawableId, size), offset, offset + retval, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		// Returned even when no span was set, so the caller always moves forward by at least one.
		return retval;
	}
	
	static public SpannableString buildEmojiString(String text, Context ctx, int size)
	{
		// Spans are set on this new object, not on the caller's String.
		SpannableString comment = new SpannableString(text);
						
		// The header has no increment. The body advances i by 1 for non-candidates, or by the
		// consumed count, which is never below 1, so the loop always ends.
		for(int i = 0; i < comment.length(); )
		{
			// Check whether the character can start an emoji: a BMP symbol in the covered ranges, a keycap base or a high surrogate
			if (  ( ( comment.charAt(i) >= 0x00A9) && ( comment.charAt(i) <= 0x00AE) /* copyright / registered */ )||
					( ( comment.charAt(i) >= '0') && ( comment.charAt(i) <= '9') /* Mixed with 0x20E3 */ )||
					( comment.charAt(i) == '#' ) /* also mixed with 0x20E3 */ ||
					( ( comment.charAt(i) >= 0x203C) && ( comment.charAt(i) <= 0x3299) /* BMP standalone cases */ )||
					( ( comment.charAt(i) & 0xFC00 ) == 0xD800 ) /* high surrogate of a supplementary code point */ )
			{
				// The filter lets through some units that have no entry, such as 0xAA–0xAD and
				// most of 0x203C–0x3299. applySpanAtOffset finds nothing for those and returns 1,
				// so the filter only has to include every possible starting unit, not be exact.
				// Every BMP key in the table lies in 0xA9–0xAE or 0x203C–0x3299, so adding BMP
				// keys outside those ranges would need the filter widened too. A low surrogate is
				// never a candidate, because a valid pair is consumed from its high surrogate.
				i += applySpanAtOffset(comment, i, ctx, size);
			}
			else
				i++;
		}
		// The spans were set in place on comment, so it is returned directly.
		return comment;
	}
 
}
