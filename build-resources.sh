#!/usr/bin/env bash
# Puts the AAR dependencies' classes on the class paths and links the app's resources with theirs
# (aapt2): target/resources.ap_ for Robolectric and the R classes in target/generated-sources/r.
# Run by Maven in generate-sources, after copy-dependencies has filled target/aars/main and test.
set -euo pipefail
target=$1
rm -rf "$target/aar" "$target/res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
libraries=()
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes=$target/classes
    if [[ $aar == */test/* ]]; then
        # the test folder holds the main AARs too: only test-only ones go to test-classes
        [ -e "$target/aars/main/$name.aar" ] && continue
        classes=$target/test-classes
    fi
    dir=$target/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/res/$name.zip"
        libraries+=("$target/res/$name.zip")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
    fi
done
aapt2 compile --dir src/main/res -o "$target/res/app.zip"
aapt2 link -o "$target/resources.ap_" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml \
    --java "$target/generated-sources/r" \
    --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    "${libraries[@]}" -R "$target/res/app.zip"
