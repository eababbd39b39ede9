#!/bin/bash
# Builds the plug-in, lays out the Red5 1.0.10-M5 host in target/red5 (conf/, webapps/live, lib/ with the
# dependencies, plugins/ with the plug-in's jar) and starts it in the foreground on 127.0.0.1:
# RTMP rtmp://127.0.0.1:1935/live, websocket ws://127.0.0.1:8081/live. Ctrl-C stops the plug-in and the host.
set -e
cd "$(dirname "$0")/.."
H=target/red5
mvn -B -q package -DskipTests
rm -rf $H && mkdir -p $H/lib $H/plugins
cp -r host/conf host/webapps $H/
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DexcludeTypes=tar.gz -DoutputDirectory=$H/lib
JAR=$(ls target/veldano-webrtc-*.jar)
# The plug-in's own versions of a few libjitsi classes must be the ones loaded: the host puts lib/ before
# plugins/ on one class path, so they are taken out of the copy of libjitsi in lib/.
python3 - "$JAR" $H/lib/libjitsi-*.jar <<'P'
import sys, zipfile, os
own = {n for n in zipfile.ZipFile(sys.argv[1]).namelist() if n.startswith('org/jitsi/') and n.endswith('.class')}
src = sys.argv[2]; tmp = src + '.tmp'
with zipfile.ZipFile(src) as zin, zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as zout:
    for item in zin.infolist():
        base = item.filename.split('$')[0] + ('.class' if '$' in item.filename else '')
        if base not in own:
            zout.writestr(item, zin.read(item.filename))
os.replace(tmp, src)
P
if unzip -l "$JAR" | grep -q com/veldano/webrtc/plugin/WebRTCPlugin.class; then cp "$JAR" $H/plugins/; fi
H=$(cd $H && pwd)
# The host runs in the background, where Ctrl-C does not reach it; Ctrl-C asks Red5's shutdown server
# (port 9999, host/conf/red5.xml) to stop the plug-ins and then the host.
java -Dorg.jitsi.impl.neomedia.device.PulseAudioSystem.disabled=true \
  -Dorg.jitsi.impl.neomedia.device.PortAudioSystem.disabled=true \
  -Dorg.jitsi.impl.neomedia.device.Video4Linux2System.disabled=true -Dice4j.harvest.mapping.aws.enabled=false \
  -Dred5.root=$H -Dred5.config_root=$H/conf -Djava.security.policy=$H/conf/red5.policy \
  -Dlogback.configurationFile=$H/conf/logback.xml \
  -cp "$H/lib/red5-service-1.0.10-M5.jar:$H/conf" org.red5.server.Bootstrap &
PID=$!
trap '(cd $H && java -cp lib/red5-service-1.0.10-M5.jar org.red5.server.Shutdown 9999); wait $PID; exit' INT TERM
while kill -0 $PID 2>/dev/null; do wait $PID; done
