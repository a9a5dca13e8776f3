#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R.java and
# the resource apk with Debian's aapt from the app's res and the AARs' res, and writes the
# config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        unzip -q "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
        done
        # Forms of the libraries' res that aapt v1 cannot read, rewritten into older ones.
        [ -d "$d/res" ] && find "$d/res" -name '*.xml' | perl -e '
            local $/; my (%text, %macro);
            for my $f (split /\n/, <STDIN>) {
                open my $in, "<", $f or die; $text{$f} = <$in>;
                $macro{$1} = $2 while $text{$f} =~ /<macro name="([^"]*)">([^<]*)<\/macro>/g;
            }
            for my $f (keys %text) {
                my $t = $text{$f};
                $t =~ s/\s*<macro name="[^"]*">[^<]*<\/macro>//g;
                $t =~ s/\@macro\/(\w+)/$macro{$1}/g;
                $t =~ s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                $t =~ s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
                $t =~ s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
                $t =~ s/<dimen name="([^"]*)">(\d+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
                $t =~ s/"\@id\//"\@+id\//g if $f =~ m{/layout};
                if ($t ne $text{$f}) { open my $out, ">", $f or die; print $out $t }
            }'
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# The framework's resources for aapt's -I: API 33's table and manifest, packed as an apk.
if [ ! -f "$T/framework.apk" ]; then
    rm -rf "$T/framework"
    unzip -q "$T/android-all-link.jar" resources.arsc AndroidManifest.xml -d "$T/framework"
    jar cf0M "$T/framework.apk" -C "$T/framework" .
fi

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$T/framework.apk" \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/res.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/res.apk
android_custom_package=com.renmenia
EOF
