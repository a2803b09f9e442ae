#!/bin/bash
# Makes an update APK for app.evolve.learning and prints its feed entry as JSON.
#   bash make-update.sh FOLDER VERSION_CODE VERSION_NAME [KEY] > FOLDER/latest-evolve-beta.json
# KEY is a key store in target/ that resources.sh makes: app-signing (the app's own) or other-signing.
set -euo pipefail
target=$(dirname "$0")/target
apk=evolve-$2.apk work=$(mktemp -d)
mkdir -p "$1"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.evolve.learning" android:versionCode="%s" android:versionName="%s"/>\n' \
	"$2" "$3" > $work/AndroidManifest.xml
aapt package -f -M $work/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $work/unsigned.apk >&2
apksigner sign --ks $target/${4:-app-signing}.p12 --ks-pass pass:changeit --v4-signing-enabled false --out "$1/$apk" $work/unsigned.apk >&2
rm -rf $work
printf '{"versionCode": %s, "versionName": "%s", "apkUrl": "https://updates.example/%s", "size": %s, "sha256": "%s"}\n' \
	"$2" "$3" $apk $(stat -c %s "$1/$apk") $(sha256sum "$1/$apk" | cut -d' ' -f1)
