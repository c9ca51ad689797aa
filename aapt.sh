#!/bin/sh
# Unpacks the AARs that Maven copied to dependency/, and has Debian's aapt make R and res.apk from
# the app's resources and theirs. Run by Maven in target/.
set -e
mkdir -p gen classes aar
res=""
packages=""
for f in dependency/*.aar; do
    d="aar/$(basename "$f" .aar)"
    rm -rf "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
    if [ -d "$d/res" ]; then
        # Debian's aapt has no <id> tag
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$p"
    fi
done
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages "$packages"
rm -rf dependency
