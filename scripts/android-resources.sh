#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for (run by exec-maven-plugin, see pom.xml):
# unpacks the AARs Maven resolved, puts their classes on the class path, links the app's resources
# with theirs through Debian's aapt, merges their manifests into the app's, and compiles the R
# classes that aapt makes.
# Usage: android-resources.sh <build directory> <class path holding the manifest merger>
set -euo pipefail

T=$1
MERGER_CP=${2:-}
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/r"

# Text edits that let Debian's aapt (v1, API 29) link the resources of newer libraries.
patch_res() {
    local res=$1
    # values for API 30 and later use attributes the API 29 framework lacks; no code needs them
    find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)$' -exec rm -rf {} +
    find "$res" -maxdepth 1 -type d -regex '.*-v3[0-9]-.*' -exec rm -rf {} +
    # <macro> is aapt2 only: put each macro's value in its place (they nest), then drop them
    local macros
    macros=$(find "$res" -path '*/values*' -name '*.xml' -exec cat {} + | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
    if [ -n "$macros" ]; then
        MACROS=$macros find "$res" -name '*.xml' -exec perl -0pi -e '
            BEGIN { for (split /\n/, $ENV{MACROS}) { my ($k, $v) = split /\t/; $m{$k} = $v } }
            for my $i (1..3) { s/\@macro\/([\w.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge }
            s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
        ' {} +
    fi
    for f in "$res"/values*/*.xml; do
        [ -f "$f" ] || continue
        perl -0pi -e '
            s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
            s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
            s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
            s/(<declare-styleable name="ColorStateListItem">(?:(?!<\/declare-styleable>).)*?)<attr name="android:lStar"\s*\/>/$1<attr name="android_lStar" format="float"\/>/s;
        ' "$f"
    done
    # an @id used before its @+id is an error for aapt v1
    find "$res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
}

# Unpacks each AAR of a list once, and copies its classes into the given class folder.
unpack() {
    local list=$1 dest=$2
    [ -s "$list" ] || return 0
    { tr ":" "\n" < "$list"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        local name dir
        name=$(basename "$aar" .aar)
        dir=$T/aar/$name
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir"
            unzip -q -o "$aar" -d "$dir"
            [ -d "$dir/res" ] && patch_res "$dir/res"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
            done
            touch "$dir/.done"
        fi
        echo "$dir"
    done
}

# test AARs are those of the test list that the compile list lacks
COMPILE=$(unpack "$T/aars.txt" "$T/classes")
tr ':' '\n' < "$T/aars.txt" | sort > "$T/aars.sorted"
tr ':' '\n' < "$T/test-aars.txt" | sort | comm -23 - "$T/aars.sorted" | paste -sd: > "$T/test-only-aars.txt"
unpack "$T/test-only-aars.txt" "$T/test-classes" > /dev/null

# linked again when the app's resources or the set of libraries changed
STAMP=$T/r/.stamp
if [ -f "$STAMP" ] && cmp -s "$T/aars.txt" "$STAMP" \
        && [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" -newer "$STAMP" 2>/dev/null | head -1)" ]; then
    exit 0
fi

# the merged manifest is the one aapt links and Robolectric reads
MANIFEST=$T/AndroidManifest.xml
LIBS=()
for dir in $COMPILE; do LIBS+=("$dir/AndroidManifest.xml"); done
java -cp "$MERGER_CP" com.android.manifmerger.Merger --main "$B/src/main/AndroidManifest.xml" \
    --libs "$(IFS=:; echo "${LIBS[*]}")" --placeholder applicationId=com.renlelix.taxximodriverv2 \
    --out "$MANIFEST"

# Only the library packages whose code reads its own R get one (R for all of them is huge).
RES_ARGS=() PACKAGES=()
for dir in $COMPILE; do
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" > /dev/null; then
        PACKAGES+=("$pkg")
    fi
done

rm -rf "$T/r/src"
mkdir -p "$T/r/src"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$B/src/main/res" "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" -J "$T/r/src" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -F "$T/resources.ap_"
# R is compiled on its own: through the annotation processors it takes minutes
find "$T/r/src" -name R.java > "$T/r/sources.txt"
javac -nowarn -proc:none -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r/sources.txt"
cp "$T/aars.txt" "$STAMP"
