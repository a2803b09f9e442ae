#!/bin/bash
# Run by Maven before compiling, in place of Android's Gradle plugin: puts the AARs' classes on the
# class path, links the resources with aapt, merges the assets, and makes the keys and hosts file
# that the update server stand-in (stubs/) uses.
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $target/res-lib $target/gen
mkdir -p $target/res-lib $target/gen $target/classes $target/test-classes

sed 's/${applicationId}/app.evolve.learning/g' src/main/AndroidManifest.xml > $target/AndroidManifest.xml

# The app's resources come first, so that they win over a library's of the same name.
sources=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for file in $target/aar/main/*.aar $target/aar/test/*.aar; do
	aar=${file%.aar}
	rm -rf $aar && unzip -q $file -d $aar
	classes=$target/classes
	case $aar in $target/aar/test/*) classes=$target/test-classes ;; esac
	for jar in $aar/classes.jar $aar/libs/*.jar; do
		[ -f "$jar" ] && unzip -qqo "$jar" -d $classes -x 'META-INF/*' 2>/dev/null || true
	done
	[ $classes = $target/classes ] || continue
	packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -1)
	if [ -d $aar/res ]; then
		cp -r $aar/res $target/res-lib/$(basename $aar)
		sources+=(-S $target/res-lib/$(basename $aar))
	fi
done
# android:lStar came with API 31, which Debian's framework-res (API 29) does not know, and this
# aapt reads an id only in its long form.
grep -rlZ 'android:lStar\|<id ' $target/res-lib | xargs -0r sed -i '\|<attr name="android:lStar"|d; s/ *android:lStar="[^"]*"//g; s/<id /<item type="id" /g'

mkdir -p $target/assets
cp -r src/main/assets/. $capacitor/assets/. $target/assets/
aapt package -f -m --auto-add-overlay -M $target/AndroidManifest.xml "${sources[@]}" -A $target/assets \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
	-J $target/gen -F $target/resources.ap_
# R.java in src/main/java is the app's own R; aapt's copy of it would clash.
rm $target/gen/app/evolve/learning/R.java

# Keys: the update server's TLS key with a trust store for it, and the key that signs the app.
keys() {
	[ -f $target/$1.p12 ] || keytool -genkeypair -keystore $target/$1.p12 -storepass changeit -alias $1 \
		-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" ${3:+-ext "$3"} 2>/dev/null
}
keys updates updates.example SAN=dns:updates.example
keys app-signing "Evolve app"
keys other-signing "Someone else"
if [ ! -f $target/truststore.p12 ]; then
	keytool -exportcert -keystore $target/updates.p12 -storepass changeit -alias updates -file $target/updates.cer
	keytool -importcert -noprompt -keystore $target/truststore.p12 -storepass changeit -alias updates -file $target/updates.cer
fi
echo "127.0.0.1 updates.example" > $target/hosts

# Robolectric takes the app's manifest, resources and assets from here.
mkdir -p $target/test-classes/com/android/tools
printf '%s\n' "android_resource_apk=$PWD/$target/resources.ap_" "android_merged_manifest=$PWD/$target/AndroidManifest.xml" \
	"android_merged_assets=$PWD/$target/assets" android_custom_package=app.evolve.learning \
	> $target/test-classes/com/android/tools/test_config.properties
