// Package mobile is the core of rg-vpn that the Android app reaches through JNI: config
// summaries and checks, rgvpn:// share links, the core's own log and the tunnel.
package mobile

import (
	"fmt"
	"net"
	"strconv"
	"strings"
)

// ConfigInfo is the summary of a config that the app shows and builds the interface from.
type ConfigInfo struct {
	Addresses string
	DNS       string
	Routes    string
	MTU       int
	Profile   string
	Endpoint  string
}

// parse reads the WireGuard-style INI text into sections of lower-case keys.
func parse(text string) (map[string]map[string]string, error) {
	sections := map[string]map[string]string{}
	var cur map[string]string
	for i, line := range strings.Split(text, "\n") {
		line = strings.TrimSpace(line)
		if line == "" || line[0] == '#' || line[0] == ';' {
			continue
		}
		if strings.HasPrefix(line, "[") && strings.HasSuffix(line, "]") {
			name := strings.ToLower(strings.TrimSpace(line[1 : len(line)-1]))
			if sections[name] == nil {
				sections[name] = map[string]string{}
			}
			cur = sections[name]
			continue
		}
		eq := strings.Index(line, "=")
		if eq < 0 || cur == nil {
			return nil, fmt.Errorf("строка %d не понята: %s", i+1, line)
		}
		cur[strings.ToLower(strings.TrimSpace(line[:eq]))] = strings.TrimSpace(line[eq+1:])
	}
	return sections, nil
}

// list splits a comma list and joins it back with ", ".
func list(value string) []string {
	var out []string
	for _, item := range strings.Split(value, ",") {
		if item = strings.TrimSpace(item); item != "" {
			out = append(out, item)
		}
	}
	return out
}

// Describe checks the config and returns its summary.
func Describe(config string) (*ConfigInfo, error) {
	if strings.TrimSpace(config) == "" {
		return nil, fmt.Errorf("конфигурация пуста")
	}
	sections, err := parse(config)
	if err != nil {
		return nil, err
	}
	iface, peer := sections["interface"], sections["peer"]
	if iface == nil {
		return nil, fmt.Errorf("нет секции [Interface]")
	}
	addresses, routes := list(iface["address"]), list(peer["allowedips"])
	if len(addresses) == 0 {
		return nil, fmt.Errorf("в [Interface] не задан Address")
	}
	for _, cidr := range append(append([]string{}, addresses...), routes...) {
		if _, _, err := net.ParseCIDR(cidr); err != nil {
			return nil, fmt.Errorf("неверный CIDR: %s", cidr)
		}
	}
	info := &ConfigInfo{Addresses: strings.Join(addresses, ", "), DNS: strings.Join(list(iface["dns"]), ", "),
		Routes: strings.Join(routes, ", "), MTU: 1420, Profile: iface["profile"], Endpoint: peer["endpoint"]}
	if mtu, ok := iface["mtu"]; ok {
		if info.MTU, err = strconv.Atoi(mtu); err != nil || info.MTU < 576 || info.MTU > 65535 {
			return nil, fmt.Errorf("MTU должен быть числом от 576 до 65535: %s", mtu)
		}
	}
	if info.Endpoint == "" {
		return nil, fmt.Errorf("в [Peer] не задан Endpoint")
	}
	if _, port, err := net.SplitHostPort(info.Endpoint); err != nil || port == "" {
		return nil, fmt.Errorf("в Endpoint нет порта: %s", info.Endpoint)
	}
	return info, nil
}

// Validate fails with a message that says what is wrong with the config.
func Validate(config string) error {
	_, err := Describe(config)
	return err
}
