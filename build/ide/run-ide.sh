#!/bin/bash
# Starts the Eclipse IDE workbench that the build assembled in build/ide/target/eclipse (the deployment plug-in,
# the Subversive stand-in and the test bundle installed) through org.eclipse.equinox.launcher, so the JVM exits
# with the application's exit code. configuration/config.ini lists every jar in plugins/.
# Usage: run-ide.sh [-Dprop=value ...] [eclipse args, e.g. -application com.lorvidor.development.deploy.tests.uitest]
#   env: WS (workspace, default build/ide/target/workspace), JAVA (default java)
E=$(cd "$(dirname "$0")" && pwd)/target/eclipse
JVM_ARGS=(); ARGS=()
for a in "$@"; do case "$a" in -D*|-X*) JVM_ARGS+=("$a");; *) ARGS+=("$a");; esac; done
bundles=$(cd "$E/plugins" && ls *.jar | grep -v -x -e org.eclipse.osgi.jar -e org.eclipse.equinox.launcher.jar | sed \
  -e 's/^\(org\.apache\.felix\.scr\|org\.eclipse\.equinox\.common\|org\.eclipse\.equinox\.event\)\.jar$/&@2:start/' \
  -e 's/^org\.eclipse\.core\.runtime\.jar$/&@start/' | paste -sd,)
mkdir -p "$E/configuration"
cat > "$E/configuration/config.ini" <<EOF
osgi.bundles.defaultStartLevel=4
osgi.bundles=$bundles
eclipse.application=org.eclipse.ui.ide.workbench
osgi.framework=file\:plugins/org.eclipse.osgi.jar
EOF
exec "${JAVA:-java}" -Xmx1g "${JVM_ARGS[@]}" -jar "$E/plugins/org.eclipse.equinox.launcher.jar" \
  -configuration "$E/configuration" -clean -consoleLog -nosplash -data "${WS:-$E/../workspace}" "${ARGS[@]}"
