/*
 * Finds a timestamp substring in text by trying fixed regex patterns in a set order. findDate
 * returns the first hit as a Guava Optional, and fromFileName only delegates to it. Each pattern
 * is built from per-field character classes and is not anchored, so it matches anywhere in the
 * input.
 */
package com.valvavan.skydroid.upload.metadata

import com.google.common.base.Optional
import com.valvavan.util.UpLog
import java.text.SimpleDateFormat
import java.util.regex.Pattern

private const val LOG_TAG = "DateRecognizer"

/**
 * Class for recognizing timestamps in content within {code} Strings{/code}.
 */
internal class DateRecognizer {
    companion object {
        /**
         * Precedence follows call order, not position in the text. Underscore dates beat the other
         * two forms, and months 00–09 beat 10–12. So in "x_20181105_101010 then 20180305_101010"
         * the second date is returned, because the 0x-month pattern is tried first.
         */
        fun findDate(input: String): Optional<String> {
            // check yyyy_mm_dd_hh_mins_secs
            val underscoreFormatter = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")

            // The month field is split into two patterns, a leading 0 plus any digit, then 1
            // followed by 0–2, so each pattern stays a plain character-class sequence.
            var pattern: Pattern = buildUnderscorePattern("[1-2]\\d\\d\\d", "[0]\\d", "[0-3]\\d", "[0-2]\\d", "[0-5]\\d", "[0-5]\\d")
            var dateOptional = matchDate(input, underscoreFormatter, pattern)
            if (dateOptional.isPresent) {
                return dateOptional
            }

            pattern = buildUnderscorePattern("[1-2]\\d\\d\\d", "[1][0-2]", "[0-3]\\d", "[0-2]\\d", "[0-5]\\d", "[0-5]\\d")
            dateOptional = matchDate(input, underscoreFormatter, pattern)
            if (dateOptional.isPresent) {
                return dateOptional
            }

            // check yyyyMMdd_hhMMss
            val mixedFormatter = SimpleDateFormat("yyyyMMdd_hhMMss")

            pattern = buildMixedPattern("[1-2]\\d\\d\\d", "[0]\\d", "[0-3]\\d", "[0-2]\\d", "[0-5]\\d", "[0-5]\\d")
            dateOptional = matchDate(input, mixedFormatter, pattern)
            if (dateOptional.isPresent) {
                return dateOptional
            }

            pattern = buildMixedPattern("[1-2]\\d\\d\\d", "[1][0-2]", "[0-3]\\d", "[0-2]\\d", "[0-5]\\d", "[0-5]\\d")
            dateOptional = matchDate(input, mixedFormatter, pattern)
            if (dateOptional.isPresent) {
                return dateOptional
            }

            // check yyyyMMddhhMMss
            val digitsFormatter = SimpleDateFormat("yyyyMMddhhMMss")

            pattern = buildDigitsPattern("[1-2]\\d\\d\\d", "[0]\\d", "[0-3]\\d", "[0-2]\\d", "[0-5]\\d", "[0-5]\\d")
            dateOptional = matchDate(input, digitsFormatter, pattern)
            if (dateOptional.isPresent) {
                return dateOptional
            }

            pattern = buildDigitsPattern("[1-2]\\d\\d\\d", "[1][0-2]", "[0-3]\\d", "[0-2]\\d", "[0-5]\\d", "[0-5]\\d")
            dateOptional = matchDate(input, digitsFormatter, pattern)
            if (dateOptional.isPresent) {
                return dateOptional
            }

            // Absent when none of the six patterns matches anywhere, including on an empty input.
            return Optional.absent()
        }

        /**
         * A burst id from a file name: the date the name carries (e.g. "20180512_143012_001"
         * gives "20180512_143012"), so shots of one burst share it.
         */
        fun fromFileName(fileName: String): Optional<String> {
            return findDate(fileName)
        }

        /**
         * Joins the six fields with underscores, e.g. "2018_05_12_14_30_12".
         */
        private fun buildUnderscorePattern(
                yyyy: String, mm: String, dd: String,
                hh: String, mins: String, secs: String): Pattern {
            return Pattern.compile(yyyy + "_" + mm + "_" + dd + "_" + hh + "_" + mins + "_" + secs)
        }

        private fun buildMixedPattern(
                yyyy: String, mm: String, dd: String,
                hh: String, mins: String, secs: String): Pattern {
            // The date and time digits are run together, with one underscore between them, e.g.
            // "20180512_143012".
            return Pattern.compile(yyyy + mm + dd + "_" + hh + mins + secs)
        }

        private fun buildDigitsPattern(
                yyyy: String, mm: String, dd: String,
                hh: String, mins: String, secs: String): Pattern {
            // Fourteen digits with no separator, so the same digits inside any longer number also
            // match.
            return Pattern.compile(yyyy + mm + dd + hh + mins + secs)
        }

        private fun matchDate(sampleText: String, formatter: SimpleDateFormat, pattern: Pattern): Optional<String> {
            val m = pattern.matcher(sampleText)
            // find takes the leftmost match of this one pattern; later matches are ignored.
            if (m.find()) {
                val start = m.start()
                val end = m.end()

                val detectedDate = sampleText.substring(start, end)

                // The parsed Date only appears in the log; the raw matched text is what is
                // returned.
                val parsedDate = formatter.parse(m.group())
                UpLog.debug(LOG_TAG,
                        "detected date is [$detectedDate], parsed date [$parsedDate]")

                return Optional.of(detectedDate)
            }
            return Optional.absent()
        }
    }
}
