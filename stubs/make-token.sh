#!/bin/sh
# Stand-in for a USB token: makes a SoftHSM2 token that holds an RSA private key and its
# self-signed certificate, for the README's try and for the tests.
#   stubs/make-token.sh LABEL PIN "SUBJECT" [more keytool -genkeypair options]
# e.g. stubs/make-token.sh org 1234 "UID=MST:0101234567, CN=Cong ty A, C=VN"
# SOFTHSM2_CONF names SoftHSM2's configuration; when that file is missing it is made, with
# its tokens in the folder "tokens" beside it.
set -e
label=$1 pin=$2 subject=$3
shift 3
: "${SOFTHSM2_CONF:?set SOFTHSM2_CONF}"
lib=/usr/lib/softhsm/libsofthsm2.so
if [ ! -f "$SOFTHSM2_CONF" ]; then
    mkdir -p "$(dirname "$SOFTHSM2_CONF")/tokens"
    tokendir=$(cd "$(dirname "$SOFTHSM2_CONF")" && pwd)/tokens
    printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$tokendir" > "$SOFTHSM2_CONF"
fi
slot=$(softhsm2-util --init-token --free --label "$label" --pin "$pin" --so-pin "$pin" | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')
config=$(mktemp)
printf 'name=%s\nlibrary=%s\nslot=%s\n' "$label" "$lib" "$slot" > "$config"
keytool -genkeypair -alias "$label" -keyalg RSA -keysize 2048 -dname "$subject" -validity 365 \
    -storetype PKCS11 -keystore NONE -storepass "$pin" \
    -addprovider SunPKCS11 -providerArg "$config" "$@"
rm -f "$config"
echo "token $label in slot $slot"
