#!/bin/sh
# Stand-in for HDecode.mod (HTK's HDecode aligning given lattices): see stubs/scala/stubs/HDecodeMod.scala
exec "$(dirname "$0")/../../launch" stubs.HDecodeMod "$@"
