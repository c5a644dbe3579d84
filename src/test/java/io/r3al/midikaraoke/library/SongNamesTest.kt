/*
 * Checks how SongNames.parseAll turns the file names of one folder into Meta values of selection
 * code, title and artist. The result for one file can depend on its neighbours' names and on the
 * folder's own name.
 */
package io.r3al.midikaraoke.library

import io.r3al.midikaraoke.library.SongNames.Meta
import io.r3al.midikaraoke.library.SongNames.Raw
import org.junit.Assert.assertEquals
import org.junit.Test

class SongNamesTest {
    /**
     * All files go through one parseAll call, so folder-wide votes see every name.
     */
    private fun parse(folderName: String, vararg files: String) =
        SongNames.parseAll(files.map { Raw("/usb/$folderName", folderName, it) })

    @Test
    fun selectionCodesInBracketsOrLeadingAreTakenOut() {
        // Codes stay text, so leading zeros survive, and a bracketed code is cut out of the title.
        assertEquals(listOf(Meta("01234", "Hello", "Adele")), parse("mix", "Hello [01234] - Adele.mid"))
        assertEquals(listOf(Meta("012345", "Yesterday", "Beatles")), parse("mix", "012345 - Yesterday - Beatles.kar"))
        // An underscore works as a separator, and with no artist the artist is empty.
        assertEquals(listOf(Meta("7781", "My Way", "")), parse("songs", "7781_My Way.mid"))
    }

    @Test
    fun aFolderVotesWhichSideIsTheArtist() {
        // Abba sits on the same side in every name, so that side is taken as the artist whichever
        // order the files use.
        assertEquals(listOf(Meta(null, "Waterloo", "Abba"), Meta(null, "Mamma Mia", "Abba")),
            parse("mix", "Abba - Waterloo.mid", "Abba - Mamma Mia.mid"))
        assertEquals(listOf(Meta(null, "Waterloo", "Abba"), Meta(null, "Mamma Mia", "Abba")),
            parse("mix", "Waterloo - Abba.mid", "Mamma Mia - Abba.mid"))
        assertEquals(listOf(Meta(null, "Fly", "Abba"), Meta(null, "Sing", "Abba")),
            parse("mix", "Abba_Fly.mid", "Abba_Sing.mid"))
    }

    @Test
    fun anArtistFolderNamesTheArtistOfSongsWithoutOne() {
        // A folder named like an artist fills in songs that lack one, which "English Songs" below
        // must not do.
        assertEquals(listOf(Meta(null, "My Way", "Frank Sinatra"), Meta(null, "New York New York", "Frank Sinatra")),
            parse("Frank Sinatra", "Frank Sinatra - My Way.mid", "New York New York.mid"))
        // A library label is no artist.
        assertEquals(listOf(Meta(null, "New York New York", "")), parse("English Songs", "New York New York.mid"))
    }

    @Test
    fun genrePrefixesNoiseAndAllCapsAreTidied() {
        // The "[OPM]" tag and trailing "lyrics" go, the double space collapses, and all-caps words
        // become title case.
        assertEquals(listOf(Meta(null, "Anak", "Freddie Aguilar"), Meta(null, "Dancing Queen", "Abba")),
            parse("mix", "Freddie Aguilar - [OPM] Anak.mid", "ABBA - DANCING  QUEEN - lyrics.mid"))
    }
}
