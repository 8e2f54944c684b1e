package mobile

import (
	"encoding/base64"
	"encoding/json"
	"fmt"
	"strings"
)

const scheme = "rgvpn://"

// ShareInfo is what an rgvpn:// link holds.
type ShareInfo struct {
	Name       string
	Config     string
	AdminURL   string
	AdminToken string
	Role       string
}

type sharePayload struct {
	Name       string `json:"name"`
	Config     string `json:"config"`
	AdminURL   string `json:"admin_url"`
	AdminToken string `json:"admin_token"`
	Role       string `json:"role"`
	Nonce      string `json:"nonce"`
}

// BuildShare makes a link; tokenJSON is "" or the server's reply holding "token" and "role".
func BuildShare(profileName, config, tokenURL, tokenJSON, nonce string) (string, error) {
	p := sharePayload{Name: profileName, Config: config, AdminURL: tokenURL, Nonce: nonce}
	if strings.TrimSpace(tokenJSON) != "" {
		var token struct{ Token, Role string }
		if err := json.Unmarshal([]byte(tokenJSON), &token); err != nil {
			return "", fmt.Errorf("неверный JSON токена: %v", err)
		}
		p.AdminToken, p.Role = token.Token, token.Role
	}
	data, err := json.Marshal(p)
	if err != nil {
		return "", err
	}
	return scheme + base64.RawURLEncoding.EncodeToString(data), nil
}

// ParseShare reads every field of a link.
func ParseShare(share string) (*ShareInfo, error) {
	share = strings.TrimSpace(share)
	if !strings.HasPrefix(share, scheme) {
		return nil, fmt.Errorf("ссылка должна начинаться с %s", scheme)
	}
	data, err := base64.RawURLEncoding.DecodeString(strings.TrimRight(share[len(scheme):], "="))
	if err != nil {
		return nil, fmt.Errorf("ссылка повреждена: %v", err)
	}
	var p sharePayload
	if err := json.Unmarshal(data, &p); err != nil {
		return nil, fmt.Errorf("ссылка повреждена: %v", err)
	}
	return &ShareInfo{Name: p.Name, Config: p.Config, AdminURL: p.AdminURL, AdminToken: p.AdminToken, Role: p.Role}, nil
}

// ImportShare returns the config of a link and fails when it holds none.
func ImportShare(share string) (string, error) {
	info, err := ParseShare(share)
	if err != nil {
		return "", err
	}
	if strings.TrimSpace(info.Config) == "" {
		return "", fmt.Errorf("в ссылке нет конфигурации")
	}
	return info.Config, nil
}
