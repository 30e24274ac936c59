# Sourced by bash through BASH_ENV (stubs/start exports it): the program runs some tools through a
# login shell (bash -lc), which resets PATH from the profile files; this puts stubs/bin first again
# so those commands reach the stand-ins too.
stubs_bin="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/bin"
case "$PATH" in
  "$stubs_bin":*) ;;
  *) PATH="$stubs_bin:$PATH" ;;
esac
unset stubs_bin
